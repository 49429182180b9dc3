package com.almworks.jira.structure.copy;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongMap;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.i18n.I18n;
import com.almworks.jira.structure.api.i18n.JiraI18n;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.process.ProgressSink;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.clone.IssueCloner;
import com.almworks.jira.structure.clone.IssueClonerMessage;
import com.almworks.jira.structure.clone.IssueClonerParams;
import com.almworks.jira.structure.clone.IssueClonerResult;
import com.almworks.jira.structure.forest.gfs.manual.Adjustment;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.almworks.jira.structure.itemproperty.StructureItemPropertyManager;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.structure.AOBasedStructureManager;
import com.almworks.jira.structure.structure.StructureBean;
import com.almworks.jira.structure.sync.SyncInstanceData;
import com.almworks.jira.structure.sync.AOBasedSyncManager;
import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One copying of a structure into a new one, possibly with clones of its issues. The job
 * ({@link CopyJob}) runs the steps; the process keeps the state between them, so that after the
 * user has looked at the cloner's messages the job can go on from the step it stopped at.
 */
public class StructureCopyProcess implements ErrorMessageHandler {
  /** The copies that stopped for the user's attention with status SUCCESS, by process id, until they go on. */
  private static final Map<Long, StructureCopyProcess> ourStopped = new ConcurrentHashMap<>();

  private final Object myLock = new Object();
  private final long mySourceStructureId;
  private final String myName;
  private final ApplicationUser myUser;
  private final ProcessHandle myHandle;
  private final ProcessDisplayParameters myDisplayParameters;
  private final ProgressSink myProgressSink;
  private final IssueCloner myIssueCloner;
  private final ForestCopier myForestCopier;
  private final AOBasedStructureManager myStructureManager;
  private final RowManager myRowManager;
  private final AOBasedSyncManager mySyncManager;
  private final StructurePropertyService myPropertyService;
  private final StructureItemPropertyManager myItemPropertyManager;
  private final StructureViewManager myViewManager;
  private final ManualAdjustmentService myAdjustmentService;
  private final ExtensionService myExtensionService;
  private final List<IssueClonerMessage> myMessages = new ArrayList<>();
  private CopyState myState = new CopyState();
  private CopyStatus myStatus = CopyStatus.QUEUED;
  private CopyStep myStep = CopyStep.VALIDATE_INPUT;
  private Structure myCreatedStructure;

  /**
   * @param name the name of the copy; if blank, one that says it is a copy
   * @param handle the process that the user watches, on whose page the outcome is shown
   * @param sourceIssues the issues to clone, none for a copy that keeps the issues
   */
  public StructureCopyProcess(long sourceStructureId, @Nullable String name, @Nullable ApplicationUser user, @NotNull ProcessHandle handle,
    @Nullable LongList sourceIssues, @Nullable IssueClonerParams clonerParams, IssueCloner issueCloner, ForestCopier forestCopier,
    AOBasedStructureManager structureManager,
    RowManager rowManager, AOBasedSyncManager syncManager, StructurePropertyService propertyService,
    StructureItemPropertyManager itemPropertyManager, StructureViewManager viewManager, ManualAdjustmentService adjustmentService,
    ExtensionService extensionService)
  {
    mySourceStructureId = sourceStructureId;
    myName = name;
    myUser = user;
    myHandle = handle;
    myDisplayParameters = handle.getParameters();
    myProgressSink = new ProgressSink(handle, 1000);
    myState.sourceIssues = sourceIssues;
    myState.clonerParams = clonerParams;
    myIssueCloner = issueCloner;
    myForestCopier = forestCopier;
    myStructureManager = structureManager;
    myRowManager = rowManager;
    mySyncManager = syncManager;
    myPropertyService = propertyService;
    myItemPropertyManager = itemPropertyManager;
    myViewManager = viewManager;
    myAdjustmentService = adjustmentService;
    myExtensionService = extensionService;
    // without issues to clone the copying starts with the structure itself
    if (sourceIssues == null || sourceIssues.isEmpty()) myStep = CopyStep.COPY_STRUCTURE;
  }

  public Object getLock() {
    return myLock;
  }

  @Nullable
  public ApplicationUser getUser() {
    return myUser;
  }

  @NotNull
  public ProgressSink getProgressSink() {
    return myProgressSink;
  }

  @NotNull
  public IssueCloner getIssueCloner() {
    return myIssueCloner;
  }

  @NotNull
  public ForestCopier getForestCopier() {
    return myForestCopier;
  }

  @NotNull
  public I18n getI18n() {
    return JiraI18n.forUser(myUser);
  }

  public CopyState getState() {
    synchronized (myLock) {
      return myState;
    }
  }

  public CopyStatus getStatus() {
    synchronized (myLock) {
      return myStatus;
    }
  }

  public void setStatus(CopyStatus status) {
    synchronized (myLock) {
      myStatus = status;
    }
    if (status == CopyStatus.RUNNING) myHandle.setStatus(ProcessStatus.RUNNING);
  }

  public CopyStep getStep() {
    synchronized (myLock) {
      return myStep;
    }
  }

  public void setStep(CopyStep step) {
    synchronized (myLock) {
      myStep = step;
    }
  }

  @Nullable
  public Structure getCreatedStructure() {
    synchronized (myLock) {
      return myCreatedStructure;
    }
  }

  /**
   * Takes what the job ended with; a job that stopped for the user's attention goes on from the
   * next step when queued again. The process page offers the copy, or tells why the job stopped and,
   * unless it failed, offers to go on.
   */
  public void onJobFinished(@Nullable Structure createdStructure, @NotNull CopyStatus status, @NotNull CopyState state) {
    synchronized (myLock) {
      myCreatedStructure = createdStructure;
      myStatus = status;
      myState = state;
      if (createdStructure == null && status == CopyStatus.SUCCESS && myStep.next() != null) myStep = myStep.next();
    }
    ProcessDisplayParameters.Builder parameters = new ProcessDisplayParameters.Builder(myDisplayParameters);
    if (createdStructure != null) {
      myHandle.setParameters(parameters
        .addButton("StructureBoard.jspa?s=" + createdStructure.getId(), "s.manage.op.open-structure").build());
      // the steps of cloning, which a copy without clones skips, count as done
      myHandle.setProgress(null, 100);
    } else {
      StringBuilder messages = new StringBuilder();
      for (IssueClonerMessage m : getMessages()) {
        messages.append(messages.length() == 0 ? "" : "; ").append(m.getIssue() == null ? "" : m.getIssue() + ": ").append(m.getText());
      }
      myHandle.setProgress(new I18nText("s.manage.copy.stopped", messages.toString()), null);
      if (status == CopyStatus.SUCCESS) {
        ourStopped.put(myHandle.getId(), this);
        myHandle.setParameters(parameters.addButton("CopyStructure.jspa?id=" + mySourceStructureId + "&processId=" + myHandle.getId(),
          "s.manage.copy.resume").build());
      }
    }
    myHandle.setStatus(ProcessStatus.FINISHED);
  }

  /**
   * @return the copy of that process that stopped for the user's attention and may go on, if that user started it
   */
  @Nullable
  public static StructureCopyProcess getStopped(long processId, @Nullable ApplicationUser user) {
    StructureCopyProcess process = ourStopped.get(processId);
    return process == null || user == null || process.myUser == null || !user.getKey().equals(process.myUser.getKey()) ? null : process;
  }

  /**
   * Queues the stopped copy again, so that a new job goes on from the step after the stop.
   *
   * @return false if it has already gone on
   */
  public boolean resume() {
    if (!ourStopped.remove(myHandle.getId(), this)) return false;
    synchronized (myLock) {
      myStatus = CopyStatus.QUEUED;
    }
    myHandle.setParameters(myDisplayParameters);
    myHandle.setStatus(ProcessStatus.PENDING);
    return true;
  }

  /**
   * @return the result of the cloner's last step: the state's during validation, else the final one
   */
  @Nullable
  public static IssueClonerResult getClonerResult(@NotNull CopyState state) {
    return state.clonerState != null ? state.clonerState.getResult() : state.clonerResult;
  }

  @NotNull
  @Override
  public List<IssueClonerMessage> getMessages() {
    synchronized (myLock) {
      List<IssueClonerMessage> r = new ArrayList<>(myMessages);
      IssueClonerResult result = getClonerResult(myState);
      if (result != null) r.addAll(result.getMessages());
      return r;
    }
  }

  @Override
  public void addErrorMessage(String message, Throwable exception) {
    synchronized (myLock) {
      myMessages.add(new IssueClonerMessage(IssueClonerMessage.Severity.ERROR, null, null, message, exception));
    }
  }

  // ---- copying

  /**
   * Creates the new structure, owned by the user, under the name given or one that says it is a copy.
   *
   * @param copyPermissions whether the copy gets the permission rules of the source
   */
  @NotNull
  public Structure copyStructure(@NotNull I18n i18n, boolean copyPermissions) throws StructureException {
    return StructureAuth.sudo(myUser, false, () -> {
      Structure source = myStructureManager.getStructure(mySourceStructureId, PermissionLevel.VIEW);
      StructureBean bean = new StructureBean();
      bean.setName(myName == null || myName.trim().isEmpty() ? i18n.getText("s.manage.copy.name", source.getName()) : myName.trim());
      bean.setDescription(source.getDescription());
      if (copyPermissions) bean.setPermissions(source.getPermissions());
      return myStructureManager.createStructure(bean);
    });
  }

  public void copyManualAdjustments(@NotNull Structure copy, @NotNull ForestCopierResult copierResult,
    @Nullable IssueClonerResult clonerResult) throws StructureException
  {
    ManualAdjustments adjustments = myAdjustmentService.getAdjustments(mySourceStructureId);
    if (adjustments == null || adjustments.getAdjustments().isEmpty()) return;
    // the stored forest, which is of the shape of the source's: rows that generators add are not in it
    Forest target = myForestCopier.getStoredForest(copy.getId());
    AdjustmentCopier copier = new AdjustmentCopier(copy.getId(), clonerResult, copierResult, target,
      myExtensionService.getStructureItemTypes());
    List<Adjustment> copied = new ArrayList<>();
    for (Adjustment adjustment : adjustments.getAdjustments()) {
      Adjustment c = copier.copy(adjustment);
      if (c != null) copied.add(c);
    }
    if (!copied.isEmpty()) myAdjustmentService.addAdjustments(copy.getId(), copied);
  }

  /**
   * The copy gets the synchronizers of the source, acting as the user, with automatic
   * synchronization off until the user turns it on.
   */
  public void copySynchronizers(@NotNull Structure copy) {
    String userKey = myUser == null ? null : myUser.getKey();
    if (userKey == null) return;
    for (SyncInstanceData data : mySyncManager.loadAllDefinitions()) {
      if (data.structureId != mySourceStructureId) continue;
      mySyncManager.installSynchronizer(SyncInstanceData.createInstalled(0, copy.getId(), data.moduleKey, userKey, data.parameters, false));
    }
  }

  public void copyStructureProperties(@NotNull Structure copy) {
    for (String key : myPropertyService.getAllKeys(mySourceStructureId)) {
      myPropertyService.setValue(copy.getId(), key, myPropertyService.getString(mySourceStructureId, key, null));
    }
  }

  /**
   * Item properties go with the items: a property of an item in a copied row is set on the item
   * of the copy of that row; properties of items not in the forest are copied as they are.
   */
  public void copyStructureItemProperties(@NotNull Structure copy, @NotNull ItemForest sourceForest,
    @NotNull LongLongMap originalToCopiedRowIds, @Nullable LongLongMap rowIdReplacements)
  {
    Map<ItemIdentity, ItemIdentity> items = new HashMap<>();
    for (LongIterator it : sourceForest.getForest().getRows()) {
      long source = it.value();
      if (!originalToCopiedRowIds.containsKey(source)) continue;
      long copied = originalToCopiedRowIds.get(source);
      if (rowIdReplacements != null && rowIdReplacements.containsKey(copied)) copied = rowIdReplacements.get(copied);
      try {
        items.putIfAbsent(sourceForest.getRow(source).getItemId(), myRowManager.getRow(copied).getItemId());
      } catch (RuntimeException e) {
        // a row that cannot be read keeps the item as it is
      }
    }
    for (Map.Entry<StructureItemPropertyManager.PropertyKey, String> e : myItemPropertyManager.getAllProperties(mySourceStructureId).entrySet()) {
      StructureItemPropertyManager.PropertyKey key = e.getKey();
      ItemIdentity item = items.getOrDefault(key.getItemId(), key.getItemId());
      myItemPropertyManager.updateProperty(StructureItemPropertyManager.PropertyKey.create(copy.getId(), item, key.getPropertyName()), e.getValue());
    }
  }

  public void copyViewSettings(@NotNull Structure copy) throws StructureException {
    ViewSettings settings = myViewManager.getViewSettings(mySourceStructureId);
    if (settings != null) myViewManager.setViewSettings(copy.getId(), settings);
  }
}
