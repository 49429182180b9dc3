/*
 * Stores saved columns as SavedColumnAO rows and serves them as the single column source with id
 * "local", split into a global list of rows with no owner and a personal list of rows owned by the
 * current user key. Every read or change resolves the id through find, then checks access with
 * isReadable or isEditable, which rest on the row's owner, the context's security override and the
 * global-manage right from PermissionsCache. ownerOf turns a list key into an owner, and canAddTo
 * decides which lists accept new or moved columns. adjustViewSpecification uses the same source
 * lookup to refresh view columns linked to saved columns.
 */
package com.almworks.jira.structure.savedcolumn;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.db.SavedColumnAO;
import com.almworks.jira.structure.permissions.PermissionsCache;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.rest.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Saved columns stored as SavedColumnAO rows, the one column source. A column without an owner is
 * in the global list, which users allowed to manage global saved columns edit; a column with an
 * owner is in that user's personal list, which only the owner sees and edits.
 */
public class AOBasedSavedColumnManager implements SavedColumnManager, SavedColumnSource {
  /**
   * Source id that a DecomposedColumnId must carry for getColumnSource to resolve it to this
   * manager; any other id gives null.
   */
  private static final String SOURCE_ID = "local";
  /**
   * GLOBAL and PERSONAL are the only list keys canAddTo accepts and the only keys ColumnImpl
   * reports; list also appends them to a localization key to name each list.
   */
  private static final String GLOBAL = "global";
  private static final String PERSONAL = "personal";

  private final AOHelper myAO;
  private final PermissionsCache myPermissions;

  public AOBasedSavedColumnManager(AOHelper ao, PermissionsCache permissions) {
    myAO = ao;
    myPermissions = permissions;
  }

  @NotNull
  @Override
  public List<SavedColumnSource> getColumnSources() {
    return Collections.singletonList(this);
  }

  @Nullable
  @Override
  public SavedColumnSource getColumnSource(@NotNull String sourceId) {
    return SOURCE_ID.equals(sourceId) ? this : null;
  }

  /**
   * A column taken from a saved column, and not changed since, gets the saved column's current
   * definition; one whose saved column is gone or not readable loses the link to it.
   */
  @NotNull
  @Override
  public ViewSpecification adjustViewSpecification(@NotNull ViewSpecification view, @NotNull SavedColumnContext context) {
    // Builds a new column list in the view's order rather than changing the given view.
    List<ViewSpecification.Column> columns = new ArrayList<>();
    for (ViewSpecification.Column column : view.getColumns()) {
      SavedColumn saved = null;
      try {
        // A null id means the column carries no saved-column link, and a column whose id reports
        // isModified is kept as it is, so neither is refreshed or unlinked.
        DecomposedColumnId id = DecomposedColumnId.extractColumnId(column.getParameters());
        if (id == null || id.isModified()) {
          columns.add(column);
          continue;
        }
        SavedColumnSource source = getColumnSource(id.getSourceId());
        // An id naming another source gives null here and the column is unlinked below; getColumn
        // also returns null when the row is gone or not readable in this context.
        saved = source == null ? null : source.getColumn(id.getColumnId(), context);
        if (saved != null) {
          // Type, name and parameters come from the saved column, and the column id is written
          // back into the parameters so the column stays linked.
          columns.add(new ViewSpecification.Column(saved.getType(), saved.getName(), DecomposedColumnId.extendWithColumnId(id, saved.getParameters())));
        }
      } catch (IllegalArgumentException e) {
        // a broken link is dropped below
      }
      // Reached for a link that did not resolve and after an IllegalArgumentException; the column
      // keeps its key and name but the column id is removed from its parameters.
      if (saved == null) {
        columns.add(new ViewSpecification.Column(column.getKey(), column.getName(), DecomposedColumnId.excludeColumnId(column.getParameters())));
      }
    }
    return new ViewSpecification(columns);
  }

  @Override
  public String getId() {
    return SOURCE_ID;
  }

  @Nullable
  @Override
  public SavedColumn getColumn(long columnId, SavedColumnContext context) {
    SavedColumnAO ao = find(columnId);
    // Unreadable rows are reported exactly like missing ones, so a caller cannot tell another
    // user's personal column from an absent id.
    return ao != null && isReadable(ao, context) ? new ColumnImpl(ao) : null;
  }

  @Override
  public List<SavedColumnList> getColumnLists(SavedColumnContext context) {
    // The global list always comes first; the personal list is added only when there is a current
    // user key, so anonymous contexts get one list.
    List<SavedColumnList> r = new ArrayList<>();
    r.add(list(GLOBAL, null, context));
    if (context.currentUserKey() != null) r.add(list(PERSONAL, context.currentUserKey(), context));
    return r;
  }

  @Override
  public SavedColumn createColumn(String listKey, SavedColumnInputParameters parameters, SavedColumnContext context) throws StructureException {
    // The list right is checked before the input, so a caller who may not add to the list gets
    // that error even with incomplete parameters.
    if (!canAddTo(listKey, context)) {
      throw StructureErrors.INVALID_PARAMETER.withMessage("cannot add columns to list " + listKey);
    }
    checkInput(parameters);
    // The owner is the current user key for the personal list and null for the global one;
    // parameters are stored as JSON, which ColumnImpl decodes again.
    SavedColumnAO ao = myAO.create(SavedColumnAO.class,
      new DBParam(SavedColumnAO.NAME, parameters.getName()),
      new DBParam(SavedColumnAO.DESCRIPTION, parameters.getDescription()),
      new DBParam(SavedColumnAO.TYPE, parameters.getType()),
      new DBParam(SavedColumnAO.OWNER, ownerOf(listKey, context)),
      new DBParam(SavedColumnAO.PARAMETERS, StructureUtil.toJson(parameters.getParameters())));
    return new ColumnImpl(ao);
  }

  @Override
  public void updateColumn(long columnId, SavedColumnInputParameters parameters, SavedColumnContext context) throws StructureException {
    // getEditable throws before the input check, so a missing or inaccessible column is reported
    // ahead of a missing name or type; the owner is left unchanged, only moveColumn alters it.
    SavedColumnAO ao = getEditable(columnId, context);
    checkInput(parameters);
    ao.setName(parameters.getName());
    ao.setDescription(parameters.getDescription());
    ao.setType(parameters.getType());
    ao.setParameters(StructureUtil.toJson(parameters.getParameters()));
    AOHelper.save(ao);
  }

  @Override
  public void deleteColumn(long columnId, SavedColumnContext context) throws StructureException {
    // Same access rule as updateColumn: a missing id and a column the user cannot edit both raise
    // SAVED_COLUMN_NOT_EXISTS_OR_NOT_ACCESSIBLE.
    myAO.delete(SavedColumnAO.class, getEditable(columnId, context));
  }

  @Override
  public void moveColumn(long columnId, String newListKey, SavedColumnContext context) throws StructureException {
    // isMovable runs both checks, so the message joins every reason with ". ", e.g. a non-editable
    // column moved to a denied list reports both localized texts.
    ErrorCollection errors = new ErrorCollection();
    if (!isMovable(columnId, newListKey, context, errors)) {
      throw StructureErrors.INVALID_PARAMETER.withMessage(String.join(". ", errors.errorMessages));
    }
    // The row is fetched again after isMovable; getEditable still throws if it vanished in
    // between.
    SavedColumnAO ao = getEditable(columnId, context);
    ao.setOwner(ownerOf(newListKey, context));
    AOHelper.save(ao);
  }

  @Override
  public boolean isReadable(long columnId, SavedColumnContext context) {
    SavedColumnAO ao = find(columnId);
    return ao != null && isReadable(ao, context);
  }

  @Override
  public boolean isEditable(long columnId, SavedColumnContext context) {
    SavedColumnAO ao = find(columnId);
    return ao != null && isEditable(ao, context);
  }

  @Override
  public boolean isMovable(long columnId, String listKey, SavedColumnContext context) {
    // Runs the same checks and throws the collected messages away, keeping only the verdict.
    return isMovable(columnId, listKey, context, new ErrorCollection());
  }

  @Override
  public boolean isMovable(long columnId, String listKey, SavedColumnContext context, ErrorCollection errors) {
    boolean movable = true;
    if (!isEditable(columnId, context)) {
      errors.errorMessages.add(StructureUtil.getTextInCurrentUserLocale("s.w.saved-column.error.not-found.edit"));
      movable = false;
    }
    if (!canAddTo(listKey, context)) {
      errors.errorMessages.add(StructureUtil.getTextInCurrentUserLocale("s.w.saved-column.error.list-denied"));
      movable = false;
    }
    return movable;
  }

  @Nullable
  private SavedColumnAO find(long columnId) {
    // The lookup takes an int, so ids of zero, below zero or above Integer.MAX_VALUE give null
    // without a query; e.g. 4294967297 would otherwise wrap to 1 in the cast.
    return columnId <= 0 || columnId > Integer.MAX_VALUE ? null : myAO.get(SavedColumnAO.class, (int) columnId);
  }

  @NotNull
  private SavedColumnAO getEditable(long columnId, SavedColumnContext context) throws StructureException {
    SavedColumnAO ao = find(columnId);
    if (ao == null || !isEditable(ao, context)) {
      throw StructureErrors.SAVED_COLUMN_NOT_EXISTS_OR_NOT_ACCESSIBLE.withMessage("saved column " + columnId + " does not exist or is not accessible");
    }
    return ao;
  }

  private static void checkInput(SavedColumnInputParameters parameters) throws StructureException {
    if (parameters.getName() == null || parameters.getType() == null) {
      throw StructureErrors.INVALID_PARAMETER.withMessage("a saved column needs a name and a type");
    }
  }

  private static boolean isReadable(SavedColumnAO ao, SavedColumnContext context) {
    // Global rows are readable by everyone, owned rows only by their owner or under a security
    // override; the null check comes first, so equals never runs on a null owner and a null user
    // key never matches an owned row.
    return ao.getOwner() == null || context.isSecurityOverridden() || ao.getOwner().equals(context.currentUserKey());
  }

  private boolean isEditable(SavedColumnAO ao, SavedColumnContext context) {
    // Global rows need the global-manage right; personal rows are editable by whoever may read
    // them, that is the owner or an overridden context.
    return ao.getOwner() == null ? canManageGlobal(context) : isReadable(ao, context);
  }

  private boolean canAddTo(String listKey, SavedColumnContext context) {
    // Any key other than the two list keys, null included, is refused; PERSONAL needs a current
    // user key, because ownerOf would give a null owner and the row would land in the global list.
    return GLOBAL.equals(listKey) ? canManageGlobal(context) : PERSONAL.equals(listKey) && context.currentUserKey() != null;
  }

  @Nullable
  private static String ownerOf(String listKey, SavedColumnContext context) {
    // Every key other than PERSONAL maps to null, the global list; callers check the key with
    // canAddTo first.
    return PERSONAL.equals(listKey) ? context.currentUserKey() : null;
  }

  private boolean canManageGlobal(SavedColumnContext context) {
    // A security override grants the right even without a user; otherwise the user key is resolved
    // through JiraUsers and checked for MANAGE_GLOBAL_SAVED_COLUMNS in the permissions cache.
    return context.isSecurityOverridden() || (context.currentUserKey() != null
      && myPermissions.isAllowed(CoreAppPermissions.MANAGE_GLOBAL_SAVED_COLUMNS, JiraUsers.byKey(context.currentUserKey())));
  }

  private SavedColumnList list(String listKey, @Nullable String owner, SavedColumnContext context) {
    List<SavedColumn> columns = new ArrayList<>();
    // Picks rows whose owner equals the given owner, null for the global list; no readability
    // check is made here, so the owner passed in decides what is shown.
    for (SavedColumnAO ao : myAO.find(SavedColumnAO.class, AOHelper.whereEq(SavedColumnAO.OWNER, owner))) {
      columns.add(new ColumnImpl(ao));
    }
    // The display name comes from "s.w.saved-column.list." plus the list key, and the list is
    // marked addable by the same canAddTo that createColumn checks.
    return new SavedColumnListImpl(StructureUtil.getTextInCurrentUserLocale("s.w.saved-column.list." + listKey), listKey, columns,
      canAddTo(listKey, context));
  }

  /**
   * Copies the row's values once at construction, so later changes to the entity do not show
   * through this object.
   */
  private static class ColumnImpl implements SavedColumn {
    private final long myId;
    private final String myListKey;
    private final String myName;
    private final String myDescription;
    private final String myType;
    private final Map<String, Object> myParameters;

    ColumnImpl(SavedColumnAO ao) {
      myId = ao.getID();
      // The list key follows from the owner alone, matching the owner that ownerOf assigns for
      // each key.
      myListKey = ao.getOwner() == null ? GLOBAL : PERSONAL;
      myName = ao.getName();
      myDescription = ao.getDescription();
      myType = ao.getType();
      // Falls back to an empty map when the stored JSON decodes to nothing, keeping getParameters
      // non-null.
      myParameters = StructureUtil.nnv(StructureUtil.fromJson(ao.getParameters()), Collections.emptyMap());
    }

    public long getId() {
      return myId;
    }

    @NotNull
    public String getListKey() {
      return myListKey;
    }

    @NotNull
    public String getName() {
      return myName;
    }

    @Nullable
    public String getDescription() {
      return myDescription;
    }

    @NotNull
    public String getType() {
      return myType;
    }

    @NotNull
    public Map<String, Object> getParameters() {
      return myParameters;
    }

    /**
     * Columns from this source never ask to open the configurator and are never featured.
     */
    public boolean shouldOpenConfigurator() {
      return false;
    }

    public boolean isFeatured() {
      return false;
    }
  }
}
