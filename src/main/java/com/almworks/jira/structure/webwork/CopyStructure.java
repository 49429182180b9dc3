/*
 * Copies the selected structure from a web page: a GET shows the form, and a POST with a valid
 * XSRF token builds a forest copier and, if issues are to be cloned, the cloner parameters. It
 * then starts a StructureCopyProcess as a CopyJob under a new process handle and redirects to its
 * progress page. A non-zero processId parameter switches to resuming a stopped copy instead.
 * Plug-in access, VIEW access to the id and the right to create structures are checked before
 * either path.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.clone.IssueCloner;
import com.almworks.jira.structure.clone.IssueClonerParams;
import com.almworks.jira.structure.copy.CopyJob;
import com.almworks.jira.structure.copy.ForestCopier;
import com.almworks.jira.structure.copy.StructureCopyProcess;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.itemproperty.StructureItemPropertyManager;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.structure.AOBasedStructureManager;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.sync.AOBasedSyncManager;
import com.almworks.structure.commons.db.AOHelper;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import org.apache.commons.lang.math.NumberUtils;

import java.util.Collection;
import java.util.List;

import webwork.action.ResultException;

/**
 * Copies the selected structure into a new one under the name given, with clones of its issues if
 * asked, in a background process whose page the user is sent to.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class CopyStructure extends ManageSelectedStructureActionSupport {
  private final ProcessHandleManager myProcessHandleManager;
  private final StructureJobManager myJobManager;
  private final IssueLinkTypeManager myLinkTypeManager;
  // The same structure manager that goes to the superclass, kept with its AO-based type for the
  // copy process.
  private final AOBasedStructureManager myAOStructureManager;
  private final AOHelper myAO;
  private final RowManager myRowManager;
  private final ItemResolver myItemResolver;
  private final IssueManager myIssueManager;
  private final ForestService myForestService;
  private final AOBasedSyncManager mySyncManager;
  private final StructurePropertyService myPropertyService;
  private final StructureItemPropertyManager myItemPropertyManager;
  private final StructureViewManager myViewManager;
  private final ManualAdjustmentService myAdjustmentService;
  private final ExtensionService myExtensionService;

  public CopyStructure(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager,
    AOBasedStructureManager structureManager, StructureRecentsManager recentsManager, ProcessHandleManager processHandleManager,
    StructureJobManager jobManager, IssueLinkTypeManager linkTypeManager, AOHelper ao, RowManager rowManager, ItemResolver itemResolver,
    IssueManager issueManager, ForestService forestService, AOBasedSyncManager syncManager, StructurePropertyService propertyService,
    StructureItemPropertyManager itemPropertyManager, StructureViewManager viewManager, ManualAdjustmentService adjustmentService,
    ExtensionService extensionService)
  {
    super(helper, projectRoleManager, projectManager, structureManager, recentsManager);
    myProcessHandleManager = processHandleManager;
    myJobManager = jobManager;
    myLinkTypeManager = linkTypeManager;
    myAOStructureManager = structureManager;
    myAO = ao;
    myRowManager = rowManager;
    myItemResolver = itemResolver;
    myIssueManager = issueManager;
    myForestService = forestService;
    mySyncManager = syncManager;
    myPropertyService = propertyService;
    myItemPropertyManager = itemPropertyManager;
    myViewManager = viewManager;
    myAdjustmentService = adjustmentService;
    myExtensionService = extensionService;
  }

  @Override
  protected String action() throws ResultException {
    // Order matters: access to the plug-in, then a valid id the user can see (which throws), then
    // loading the structure, which on failure only leaves myStructure null.
    requireStructureAccessible();
    initAction();
    readStructureData();
    if (!getConfiguration().isStructureCreationAllowed(myHelper.getUser())) {
      throw new ResultException(ERROR, getText("s.manage.copy.not-allowed"));
    }
    // Checked before the structure test below, so resuming does not depend on the structure having
    // loaded.
    if (getProcessId() != 0) return resume();
    // A GET, or a POST whose structure failed to load, just shows the page.
    if (!isExecuted() || myStructure == null) return SUCCESS;
    requireXsrfChecked();

    // Checkbox parameters count as set when their value is "true" or "on", case ignored.
    boolean cloneIssues = getBoolean("cloneIssues");
    ForestCopier forestCopier = new ForestCopier(myStructureId, getBoolean("copyGenerators"), myAO, myRowManager, myItemResolver,
      myIssueManager, myForestService, myExtensionService);
    // Cloner parameters exist only when cloning; a missing or non-numeric project or link type id
    // becomes 0 through NumberUtils.toLong.
    IssueClonerParams params = !cloneIssues ? null : new IssueClonerParams(NumberUtils.toLong(getString("targetProjectId")),
      getString("summaryPrefix"), getString("summarySuffix"), getString("labels"), NumberUtils.toLong(getString("linkTypeId")),
      getBoolean("inwardLink"), getBoolean("cloneComments"), getBoolean("cloneAttachments"), getBoolean("cloneLinks"),
      getBoolean("cloneSubtasks"), getBoolean("cloneWatchers"), getBoolean("sendMail"), getBoolean("copyGenerators"));
    ApplicationUser user = StructureAuth.getUser();
    // The handle is created first: the process takes it, and the redirect uses its id.
    ProcessHandle handle = myProcessHandleManager.createNew(user, new ProcessDisplayParameters.Builder()
      .withProcessName("s.manage.copy.process.name", myStructure.getName()).build());
    try {
      // The issue ids are read from the source forest now, before the job is queued.
      StructureCopyProcess process = new StructureCopyProcess(myStructureId, getString("name"), user, handle,
        cloneIssues ? getIssues(forestCopier.getSourceForest()) : null, params, myHelper.instantiate(IssueCloner.class), forestCopier,
        myAOStructureManager, myRowManager, mySyncManager, myPropertyService, myItemPropertyManager, myViewManager,
        myAdjustmentService, myExtensionService);
      myJobManager.execute(new CopyJob(process));
    } catch (StructureException | StructureJobException e) {
      // A failure while building or queuing the copy becomes an error result carrying the
      // exception's localized message.
      throw new ResultException(ERROR, getText("s.manage.copy.internal-error", e.getLocalizedMessage()));
    }
    // Goes to the progress page, dropping any return URL given with the request.
    return getRedirectToProcess(handle.getId());
  }

  /**
   * Goes on with a copy that the user started and that stopped for their attention: the page asks,
   * the form's post queues the copy again.
   */
  private String resume() throws ResultException {
    // Built first so that both refusals below show the same message.
    String refused = getText("s.manage.copy.cannot-resume", String.valueOf(getProcessId()));
    // Looked up with the current user; null means there is no stopped copy to go on with for this
    // request.
    StructureCopyProcess process = StructureCopyProcess.getStopped(getProcessId(), StructureAuth.getUser());
    if (process == null) throw new ResultException(ERROR, refused);
    // A GET only shows the page that asks whether to go on.
    if (!isExecuted()) return SUCCESS;
    requireXsrfChecked();
    // A process that refuses to resume is treated like a missing one.
    if (!process.resume()) throw new ResultException(ERROR, refused);
    try {
      myJobManager.execute(new CopyJob(process));
    } catch (StructureJobException e) {
      throw new ResultException(ERROR, getText("s.manage.copy.internal-error", e.getLocalizedMessage()));
    }
    // Redirects to the progress page of the process that was resumed.
    return getRedirectToProcess(getProcessId());
  }

  /** @return the process of a stopped copy to go on with, 0 for a new copy */
  public long getProcessId() {
    // A missing or non-numeric parameter gives 0, which selects a new copy.
    return NumberUtils.toLong(getString("processId"));
  }

  private static LongArray getIssues(ItemForest forest) {
    LongArray issues = new LongArray();
    // Walks every row in forest order and keeps the long id of each issue item, one entry per row;
    // rows holding other item types are skipped.
    for (LongIterator it : forest.getForest().getRows()) {
      ItemIdentity item = forest.getRow(it.value()).getItemId();
      if (CoreIdentities.isIssue(item)) issues.add(item.getLongId());
    }
    return issues;
  }

  public String getDefaultName() {
    // Empty when the structure failed to load.
    return myStructure == null ? "" : getText("s.manage.copy.name", myStructure.getName());
  }

  public List<Project> getProjects() {
    return myProjectManager.getProjectObjects();
  }

  public Collection<IssueLinkType> getLinkTypes() {
    // true asks Jira to include system link types as well.
    return myLinkTypeManager.getIssueLinkTypes(true);
  }
}
