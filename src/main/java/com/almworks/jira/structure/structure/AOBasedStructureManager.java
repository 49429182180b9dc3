/*
 * Stores structures as StructureAO rows and their forests as ForestAO rows keyed by the same id.
 * Both are cached in memory: beans per id, including ids known to be missing, and one forest
 * source per structure. Reads go through getStructureBeanOrNull and getLevel, which grants ADMIN
 * when security is overridden and otherwise asks the permissions accessor. Writes update the rows
 * and then drop the cached bean, so the next read reloads it. Each edit applied to a stored forest
 * raises its version, rewrites the encoded forest, records history and updates the issue index.
 */
package com.almworks.jira.structure.structure;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.ForestAO;
import com.almworks.jira.structure.db.StructureAO;
import com.almworks.jira.structure.forest.SimpleForestSource;
import com.almworks.jira.structure.forest.gfs.GeneratingForestSource;
import com.almworks.jira.structure.forest.gfs.GenerationManager;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.permissions.PermissionsAccessor;
import com.almworks.jira.structure.permissions.PermissionsStructureAccessor;
import com.almworks.jira.structure.row.RowManagerInternals;
import com.almworks.jira.structure.structure.history.HistoryRecorder;
import com.almworks.jira.structure.sync.RunningSyncInstanceId;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.permissions.PermissionUtils;
import com.atlassian.jira.user.ApplicationUser;
import net.java.ao.DBParam;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Keeps the structures in {@link StructureAO} and their forests in {@link ForestAO}. The access of
 * the current user is checked with the permission rules of each structure. A structure's forest is
 * the stored one, with its generators run and manual adjustments applied; each change of the
 * stored forest is saved and recorded in the history.
 */
public class AOBasedStructureManager implements StructureManagerInternals, PermissionsStructureAccessor, CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(AOBasedStructureManager.class);

  private final AOHelper myAO;
  private final StructurePluginHelper myHelper;
  private final PermissionsAccessor myPermissions;
  private final ItemTracker myItemTracker;
  private final RowManagerInternals myRowManager;
  private final ItemResolver myItemResolver;
  private final GenerationManager myGenerationManager;
  /** Looked up on use: the adjustment service needs the property service, which needs this manager. */
  private final ObjectProvider<ManualAdjustmentService> myAdjustmentService;
  private final HistoryRecorder myHistoryRecorder;
  private final AOBasedStructureIssueIndex myIssueIndex;
  /**
   * Bean cache keyed by structure id. An empty Optional records that no row exists, so repeated
   * lookups of a missing id skip the database until the entry is removed or the cache cleared.
   */
  private final Map<Long, Optional<ImmutableStructureBean>> myBeans = new ConcurrentHashMap<>();
  /**
   * One forest source per structure, created on first request and dropped on delete, restore or
   * cache clearing.
   */
  private final Map<Long, ForestSource> myForestSources = new ConcurrentHashMap<>();

  public AOBasedStructureManager(AOHelper ao, StructurePluginHelper helper, PermissionsAccessor permissions,
    ItemTracker itemTracker, RowManagerInternals rowManager, ItemResolver itemResolver, GenerationManager generationManager,
    ObjectProvider<ManualAdjustmentService> adjustmentService, HistoryRecorder historyRecorder,
    AOBasedStructureIssueIndex issueIndex)
  {
    myAO = ao;
    myHelper = helper;
    myPermissions = permissions;
    myItemTracker = itemTracker;
    myRowManager = rowManager;
    myItemResolver = itemResolver;
    myGenerationManager = generationManager;
    myAdjustmentService = adjustmentService;
    myHistoryRecorder = historyRecorder;
    myIssueIndex = issueIndex;
  }

  // ---- reading

  @Nullable
  @Override
  public ImmutableStructureBean getStructureBeanOrNull(@Nullable Long structureId) {
    // Null, zero and negative ids are rejected before any cache or database access and are never
    // cached.
    if (structureId == null || structureId <= 0) return null;
    return myBeans.computeIfAbsent(structureId, id -> {
      StructureAO ao = myAO.get(StructureAO.class, CommonUtil.toInt(id));
      return Optional.ofNullable(ao == null ? null : new ImmutableStructureBean(ao));
    }).orElse(null);
  }

  @NotNull
  private PermissionLevel getLevel(@Nullable ImmutableStructureBean bean, @Nullable ApplicationUser user) {
    if (bean == null) return PermissionLevel.NONE;
    // When security is overridden, every existing structure is reported as ADMIN; a missing
    // structure is NONE before this check.
    if (StructureAuth.isSecurityOverridden()) return PermissionLevel.ADMIN;
    return myPermissions.getPermissionLevel(bean, user, this);
  }

  @NotNull
  @Override
  public Structure getStructure(@Nullable Long structureId, @Nullable PermissionLevel level) throws StructureException {
    ImmutableStructureBean bean = getStructureBeanOrNull(structureId);
    PermissionLevel actual = getLevel(bean, StructureAuth.getUser());
    // A missing structure and one the user cannot reach at the requested level raise the same
    // error, so the caller cannot tell them apart.
    if (bean == null || actual == PermissionLevel.NONE || !actual.includes(level)) {
      throw StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId)
        .withLocalizedMessage("s.manage.perm.error.nostructure", String.valueOf(structureId));
    }
    // Setters on the returned Structure change only its wrapped bean until saveChanges writes it.
    return new StructureImpl(bean.toBean());
  }

  @NotNull
  @Override
  public List<Structure> getAllStructures(@Nullable PermissionLevel level) {
    return getAllStructures(level, false);
  }

  @NotNull
  @Override
  public List<Structure> getAllStructures(@Nullable PermissionLevel level, boolean includeArchived) {
    // The user is read once and used for the check of every structure.
    ApplicationUser user = StructureAuth.getUser();
    List<Structure> r = new ArrayList<>();
    for (ImmutableStructureBean bean : loadAll()) {
      // Archived structures are skipped before the permission check unless includeArchived is set.
      if (!includeArchived && bean.isArchived()) continue;
      PermissionLevel actual = getLevel(bean, user);
      if (actual != PermissionLevel.NONE && actual.includes(level)) r.add(new StructureImpl(bean.toBean()));
    }
    return r;
  }

  @NotNull
  @Override
  public List<Structure> getStructuresByName(@Nullable String name, @Nullable PermissionLevel level) {
    // Matching ignores case and trims only the requested name, so a stored name with surrounding
    // spaces does not match; archived structures are included.
    return getAllStructures(level, true).stream().filter(s -> s.getName().equalsIgnoreCase(StructureUtil.nn(name).trim()))
      .collect(Collectors.toList());
  }

  /**
   * Reads every StructureAO row, refreshes the bean cache with each, and returns the beans sorted
   * by ascending id.
   */
  private List<ImmutableStructureBean> loadAll() {
    List<ImmutableStructureBean> r = new ArrayList<>();
    for (StructureAO ao : myAO.find(StructureAO.class)) {
      ImmutableStructureBean bean = new ImmutableStructureBean(ao);
      // Each loaded bean overwrites the cached one, including an empty Optional left for an id
      // that now exists.
      myBeans.put(bean.getId(), Optional.of(bean));
      r.add(bean);
    }
    r.sort(Comparator.comparingLong(ImmutableStructureBean::getId));
    return r;
  }

  @Override
  public boolean isAccessible(@Nullable Long structureId, @Nullable PermissionLevel level) {
    ImmutableStructureBean bean = getStructureBeanOrNull(structureId);
    PermissionLevel actual = getLevel(bean, StructureAuth.getUser());
    // Same rule as getStructure, returned as a boolean instead of an exception.
    return bean != null && actual != PermissionLevel.NONE && actual.includes(level);
  }

  @NotNull
  @Override
  public PermissionLevel getStructurePermission(@Nullable Long structureId, @Nullable ApplicationUser user) {
    // Unlike the checks above, this returns NONE for a missing structure rather than raising an
    // error.
    return getLevel(getStructureBeanOrNull(structureId), user);
  }

  @Override
  public boolean isGeneratorConfigurationAllowed(@Nullable Long structureId, @Nullable ApplicationUser user) {
    // Both the structure's AUTOMATE level and the global permission to configure generators are
    // required; the effector check below has the same shape.
    return getStructurePermission(structureId, user).includes(PermissionLevel.AUTOMATE)
      && myHelper.getConfiguration().isAllowed(CoreAppPermissions.CONFIGURE_GENERATORS, user);
  }

  @Override
  public boolean isEffectorConfigurationAllowed(@Nullable Long structureId, @Nullable ApplicationUser user) {
    return getStructurePermission(structureId, user).includes(PermissionLevel.AUTOMATE)
      && myHelper.getConfiguration().isAllowed(CoreAppPermissions.CONFIGURE_EFFECTORS, user);
  }

  @Override
  public boolean isStructureExistingAndNotArchived(Long id) {
    // No permission check: any existing structure that is not archived returns true.
    ImmutableStructureBean bean = getStructureBeanOrNull(id);
    return bean != null && !bean.isArchived();
  }

  @Override
  public boolean isArchivedNoAccessCheck(@Nullable Long structureId) {
    ImmutableStructureBean bean = getStructureBeanOrNull(structureId);
    return bean != null && bean.isArchived();
  }

  @Override
  public boolean hasStructuresWithContentNoAccessCheck() {
    // A forest counts as content when its stored encoding differs from the encoding of the empty
    // forest.
    String empty = Encoder.encodeForest(ArrayForest.EMPTY);
    for (ForestAO ao : myAO.find(ForestAO.class)) {
      if (!empty.equals(ao.getForest())) return true;
    }
    return false;
  }

  @Nullable
  @Override
  public Long calculateSingleViewableStructureId() {
    List<Structure> viewable = getAllStructures(PermissionLevel.VIEW);
    // Null unless exactly one non-archived structure is viewable; with none, or with two or more,
    // there is no single id.
    return viewable.size() == 1 ? viewable.get(0).getId() : null;
  }

  @Override
  public void validatePermissions(@Nullable Long structureId, @NotNull List<PermissionRule> rules) throws StructureException {
    // A new validator is built for each call with this manager; createStructure passes a null id
    // because its structure is not stored yet.
    new StructurePermissionsValidator(myHelper, this).validate(structureId, rules);
  }

  // ---- writing

  /**
   * Creates a structure owned by the current user, unless the bean names an owner.
   */
  @NotNull
  public Structure createStructure(@NotNull StructureBean bean) throws StructureException {
    ApplicationUser user = StructureAuth.getUser();
    // Creation is refused for users without the global creation permission, unless security is
    // overridden.
    if (!StructureAuth.isSecurityOverridden() && !myHelper.getConfiguration().isStructureCreationAllowed(user)) {
      throw StructureErrors.INVALID_PARAMETER.withMessage("user " + StructureUtil.username(user) + " may not create structures");
    }
    // The current user becomes owner only when the bean names none and there is a current user;
    // without a current user the owner stays null.
    if (bean.getOwner() == null && user != null) bean.setOwner(new PermissionSubject.JiraUser(user));
    // Rules are validated with a null structure id because the row does not exist yet.
    validatePermissions(null, bean.getPermissions());
    StructureAO ao = myAO.create(StructureAO.class,
      new DBParam(StructureAO.NAME, StructureUtil.nn(bean.getName())),
      new DBParam(StructureAO.DESCRIPTION, bean.getDescription()),
      new DBParam(StructureAO.OWNER, ownerKey(bean.getOwner())),
      new DBParam(StructureAO.ARCHIVED, bean.isArchived()),
      new DBParam(StructureAO.PERMISSIONS, V2StructurePermissions.encodePermissionsPre60(bean.getPermissions(), bean.isEditRequiresParentIssuePermission())));
    long id = ao.getID();
    // The id may hold a cached empty Optional from an earlier lookup, so it is removed before the
    // reload below.
    myBeans.remove(id);
    myPermissions.clearPermissions();
    ImmutableStructureBean created = getStructureBeanOrNull(id);
    assert created != null;
    return new StructureImpl(created.toBean());
  }

  private void save(@NotNull StructureBean bean) throws StructureException {
    Long id = bean.getId();
    ImmutableStructureBean stored = getStructureBeanOrNull(id);
    // Saving needs ADMIN level on the stored structure; the level is judged by the stored rules,
    // not by the rules being saved.
    if (stored == null || !getLevel(stored, StructureAuth.getUser()).includes(PermissionLevel.ADMIN)) {
      throw StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(id)
        .withLocalizedMessage("s.manage.perm.error.nostructure", String.valueOf(id));
    }
    // Rules are validated only when they differ from the stored ones, so saving a name change does
    // not re-check unchanged rules.
    if (!bean.getPermissions().equals(stored.getPermissions())) validatePermissions(id, bean.getPermissions());
    StructureAO ao = myAO.get(StructureAO.class, CommonUtil.toInt(id));
    // The row is fetched directly to be updated; if it is gone although a bean was cached, the
    // same not-accessible error is raised.
    if (ao == null) throw StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(id).withMessage("structure " + id);
    ao.setName(StructureUtil.nn(bean.getName()));
    ao.setDescription(bean.getDescription());
    ao.setOwner(ownerKey(bean.getOwner()));
    ao.setArchived(bean.isArchived());
    ao.setPermissionJSON(V2StructurePermissions.encodePermissionsPre60(bean.getPermissions(), bean.isEditRequiresParentIssuePermission()));
    AOHelper.save(ao);
    // Removing the cached bean after the save makes the next read pick up the stored values.
    myBeans.remove(id);
    myPermissions.clearPermissions();
  }

  @Nullable
  private static String ownerKey(@Nullable PermissionSubject owner) {
    // Only a JIRA user subject yields a stored owner key; any other subject, or null, stores no
    // owner.
    return owner instanceof PermissionSubject.JiraUser ? ((PermissionSubject.JiraUser) owner).getUserKey() : null;
  }

  @Override
  public void deleteStructure(@Nullable Long structureId) throws StructureException {
    // Used only for its check: it throws unless the structure exists and the user has ADMIN level.
    getStructure(structureId, PermissionLevel.ADMIN);
    int id = CommonUtil.toInt(structureId);
    // The ForestAO row is addressed by the structure id, as in StoredForestSource, so one id
    // removes both the forest and the structure.
    myAO.delete(ForestAO.class, id);
    myAO.delete(StructureAO.class, id);
    // History and index entries are removed by structure id after the rows, then the cached forest
    // source and bean, so later reads find nothing of the structure.
    myHistoryRecorder.deleteHistory(structureId);
    myIssueIndex.clearIndexForStructure(structureId);
    myForestSources.remove(structureId);
    myBeans.remove(structureId);
    myPermissions.clearPermissions();
  }

  /**
   * Stores a structure of a backup under its id, with its forest, replacing what is there; no
   * access is checked. The caller allows manual ids for {@link StructureAO}.
   */
  public void restoreStructure(@NotNull StructureBean bean, @NotNull Forest forest) {
    // Any existing rows under the id are deleted first, so a restore replaces them rather than
    // adding a second row; the forest is stored at version 0.
    int id = CommonUtil.toInt(bean.getId());
    myAO.delete(ForestAO.class, id);
    myAO.delete(StructureAO.class, id);
    myAO.createWithID(StructureAO.class, id,
      new DBParam(StructureAO.NAME, StructureUtil.nn(bean.getName())),
      new DBParam(StructureAO.DESCRIPTION, bean.getDescription()),
      new DBParam(StructureAO.OWNER, ownerKey(bean.getOwner())),
      new DBParam(StructureAO.ARCHIVED, bean.isArchived()),
      new DBParam(StructureAO.PERMISSIONS, V2StructurePermissions.encodePermissionsPre60(bean.getPermissions(), bean.isEditRequiresParentIssuePermission())));
    // The forest is stored under the same int id as the structure.
    myAO.create(ForestAO.class, new DBParam(ForestAO.STRUCTURE_ID, id), new DBParam(ForestAO.FOREST, Encoder.encodeForest(forest)),
      new DBParam(ForestAO.VERSION, 0));
    myIssueIndex.clearIndexForStructure(id);
    // Clearing first keeps the issues of the replaced forest out of the index; then the issues of
    // the restored forest are indexed.
    myIssueIndex.reindexStructure(id, sortedIssues(forest));
    // The cached bean and forest source are dropped so the next access reads the restored rows.
    myBeans.remove((long) id);
    myForestSources.remove((long) id);
  }

  /**
   * After a restore, the stored forest versions must not be below the versions of the restored
   * history, so that new history entries follow them.
   *
   * @param versions the latest history version of each structure
   */
  public void fixForestVersionsAfterRestore(@NotNull Map<Long, Integer> versions) {
    for (Map.Entry<Long, Integer> e : versions.entrySet()) {
      ForestAO ao = myAO.get(ForestAO.class, CommonUtil.toInt(e.getKey()));
      // Versions are only raised, never lowered. A stored version 0 with history up to 40 becomes
      // 40, so the next change is stored as 41. Ids without a forest row are skipped.
      if (ao != null && ao.getVersion() < e.getValue()) {
        ao.setVersion(e.getValue());
        AOHelper.save(ao);
      }
    }
    // Caches are cleared so that forest sources are rebuilt and read the raised versions.
    clearCaches();
  }

  @Override
  public void clearCaches() {
    myBeans.clear();
    myForestSources.clear();
  }

  /**
   * Nothing is cached per user here, so there is nothing to clear.
   */
  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
  }

  // ---- forests

  @NotNull
  @Override
  public ForestSource getForestSourceNoAccessCheck(@Nullable Long structureId) throws StructureException {
    // Existence is checked without any permission check; StoredForestSource checks EDIT level
    // itself when an action is applied.
    if (getStructureBeanOrNull(structureId) == null) {
      throw StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId).withMessage("structure " + structureId);
    }
    // The structure id is non-null here because the bean lookup succeeded. A single
    // GeneratingForestSource is built per id and shared by all callers.
    return myForestSources.computeIfAbsent(structureId, id -> {
      StoredForestSource stored = new StoredForestSource(id);
      // The adjustment service is taken from the provider only here, when a forest source is first
      // built.
      return new GeneratingForestSource(myItemTracker, myRowManager, myItemResolver, () -> stored, ForestSpec.structure(id),
        myGenerationManager, myAdjustmentService.getObject());
    });
  }

  /**
   * The forest of a structure as stored: loaded on creation, saved after each change.
   */
  private class StoredForestSource implements ForestSource {
    private final long myStructureId;
    private final SimpleForestSource myForest;
    /**
     * Version of the stored ForestAO row; it stays 0 when no row exists and is increased once per
     * stored change.
     */
    private int myStoredVersion;
    /**
     * Set when the stored forest cannot be decoded; it makes apply refuse every action, so the
     * unreadable row is never overwritten.
     */
    private boolean myUnreadable;

    StoredForestSource(long structureId) {
      myStructureId = structureId;
      myForest = new SimpleForestSource(myRowManager);
      // The forest row is read with the structure id as its key; without a row the source starts
      // empty at version 0.
      ForestAO ao = myAO.get(ForestAO.class, (int) structureId);
      if (ao != null) {
        myStoredVersion = ao.getVersion();
        try {
          Forest forest = Encoder.decodeForest(ao.getForest());
          if (!forest.isEmpty()) {
            // Only a non-empty forest is added, so a structure with an empty stored forest starts
            // from the untouched SimpleForestSource.
            myForest.apply(new ForestAction.Add(ImmutableItemForest.of(forest, Collections.emptyMap()), 0, 0, 0),
              Collections.singletonMap("reuseRows", true));
            myForest.forgetChanges();
          }
        } catch (IOException | StructureException e) {
          logger.error("cannot read the forest of structure " + structureId, e);
          // The error is logged, and the source still serves its forest for reading, which is
          // empty because nothing was added.
          myUnreadable = true;
        }
      }
    }

    @NotNull
    public VersionedForest getLatest() {
      return myForest.getLatest();
    }

    @NotNull
    public DataVersion getCurrentVersion() {
      return myForest.getCurrentVersion();
    }

    public boolean hasUpdate(@NotNull DataVersion sinceVersion) {
      return myForest.hasUpdate(sinceVersion);
    }

    @NotNull
    public VersionedForestUpdate getUpdate(@NotNull DataVersion sinceVersion) {
      return myForest.getUpdate(sinceVersion);
    }

    /**
     * Synchronized so that the version increments and stored writes of concurrent edits to the
     * same structure happen one at a time.
     */
    @NotNull
    public synchronized ActionResult apply(ForestAction action, Map<String, Object> parameters) throws StructureException {
      // EDIT level is checked for the current user at each apply, not when the source was created,
      // because one source is shared by all users.
      if (!isAccessible(myStructureId, PermissionLevel.EDIT)) {
        throw StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(myStructureId)
          .withLocalizedMessage("s.manage.perm.error.nostructure", String.valueOf(myStructureId));
      }
      if (myUnreadable) {
        throw StructureErrors.INVALID_PARAMETER.withMessage("the stored forest of structure " + myStructureId + " cannot be read");
      }
      VersionedForest before = myForest.getLatest();
      ActionResult result = myForest.apply(action, parameters);
      // The update since the version before the action shows whether the action changed the
      // forest; only an incremental update with changes is stored, so an action that changes
      // nothing writes nothing.
      VersionedForestUpdate update = myForest.getUpdate(before.getVersion());
      if (update instanceof VersionedForestUpdate.Incremental) {
        List<ForestChange> changes = ((VersionedForestUpdate.Incremental) update).getUpdates();
        if (!changes.isEmpty()) store(before.getForest(), changes);
      }
      return result;
    }

    private void store(Forest before, List<ForestChange> changes) {
      // prevVersion and the increased version bound the history record: stored version 7 becomes
      // 8, and history gets the change from 7 to 8.
      int prevVersion = myStoredVersion;
      myStoredVersion++;
      // The whole forest is re-encoded and stored on each change, not just the changes.
      String encoded = Encoder.encodeForest(myForest.getLatest().getForest());
      ForestAO ao = myAO.get(ForestAO.class, (int) myStructureId);
      // When no row exists yet, for example for a structure whose forest was never stored, a row
      // is created at the new version.
      if (ao == null) {
        myAO.create(ForestAO.class, new DBParam(ForestAO.STRUCTURE_ID, (int) myStructureId), new DBParam(ForestAO.FOREST, encoded),
          new DBParam(ForestAO.VERSION, myStoredVersion));
      } else {
        ao.setForest(encoded);
        ao.setVersion(myStoredVersion);
        AOHelper.save(ao);
      }
      // History is written after the forest row, with the current user's key and the running sync
      // instance id attached.
      myHistoryRecorder.record(myStructureId, prevVersion, myStoredVersion, before, changes, StructureAuth.getUserKey(),
        RunningSyncInstanceId.get());
      // The index update receives the sorted issue lists after and before the change, in that
      // order.
      myIssueIndex.updateIndex(myStructureId, sortedIssues(myForest.getLatest().getForest()), sortedIssues(before));
    }
  }

  /** The issues of the forest's rows, sorted, each as often as it occurs. */
  private LongArray sortedIssues(Forest forest) {
    LongArray issues = myRowManager.collectIssueIds(forest.getRows(), false, new LongArray());
    issues.sort();
    return issues;
  }

  // ---- structures

  private class StructureImpl implements Structure {
    /**
     * Bean whose setters collect changes; saveChanges hands it to save, which checks ADMIN level
     * and writes it.
     */
    private final StructureBean myBean;

    StructureImpl(StructureBean bean) {
      myBean = bean;
    }

    public long getId() {
      return StructureUtil.nnl(myBean.getId());
    }

    @NotNull
    public String getName() {
      return StructureUtil.nn(myBean.getName());
    }

    @NotNull
    public String getDescription() {
      return StructureUtil.nn(myBean.getDescription());
    }

    @Nullable
    public ApplicationUser getOwner() {
      // The owner key is resolved to a user on each call.
      return StructureUtil.getUserByKey(getOwnerUserKey());
    }

    @Nullable
    public String getOwnerUserKey() {
      return ownerKey(myBean.getOwner());
    }

    @NotNull
    public List<PermissionRule> getPermissions() {
      return StructureUtil.copyPermissions(myBean.getPermissions());
    }

    public boolean isArchived() {
      return myBean.isArchived();
    }

    /**
     * Public means that at least one rule gives Anyone a level other than NONE.
     */
    public boolean isPublic() {
      return myBean.getPermissions().stream().anyMatch(r -> r instanceof PermissionRule.SetLevel
        && ((PermissionRule.SetLevel) r).getSubject() instanceof PermissionSubject.Anyone
        && ((PermissionRule.SetLevel) r).getLevel() != PermissionLevel.NONE);
    }

    public boolean isShared() {
      return PermissionUtils.isShared(myBean.getPermissions());
    }

    @NotNull
    public Structure setOwner(@Nullable ApplicationUser owner) {
      // A null owner clears it; the change is stored only by saveChanges.
      myBean.setOwner(owner == null ? null : new PermissionSubject.JiraUser(owner));
      return this;
    }

    @NotNull
    public Structure setPermissions(@Nullable Collection<? extends PermissionRule> permissions) {
      myBean.setPermissions(permissions);
      return this;
    }

    @NotNull
    public Structure setArchived(boolean archived) {
      myBean.setArchived(archived);
      return this;
    }

    @NotNull
    public Structure saveChanges() throws StructureException {
      // save checks ADMIN level against the stored structure and throws if the user lacks it; the
      // bean keeps its edits either way.
      save(myBean);
      return this;
    }

    @Override
    public String toString() {
      return myBean.toString();
    }
  }
}
