/*
 * Drives a restore or a migration preview over three requests. A form submission checks the admin,
 * the XSRF token and the file name, creates a process handle, gives a RestoreJob to the job
 * manager and redirects to the process page. The job runs the backup manager, packs the outcome or
 * the failure into a RestoreProcessState, stores it in the StatefulManager and adds a result
 * button to the handle. That button calls this action again with restoreProcessStateId, which
 * loads the stored state into myState for the result page, or shows its errorText as an error.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.integers.LongObjIterator;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.job.AbstractStructureJob;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.backup.ErrorsContainerImpl;
import com.almworks.jira.structure.backup.MigratePreview;
import com.almworks.jira.structure.backup.MigratePreviewOperation;
import com.almworks.jira.structure.backup.RestoreOperationImpl2x;
import com.almworks.jira.structure.backup.StructureBackupManagerImpl;
import com.almworks.jira.structure.stateful.StatefulManager;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import webwork.action.ResultException;

/**
 * Admin page, next to the backup, that restores a backup file of the export directory or previews
 * what migrating it would meet, as a background job, and later shows its result.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureRestore extends StructureAdminActionSupport {
  private static final Logger log = LoggerFactory.getLogger(StructureRestore.class);

  private final JiraHome myJiraHome;
  private final StructureJobManager myJobManager;
  private final ProcessHandleManager myProcessHandleManager;
  private final StatefulManager myStatefulManager;
  private final StructureBackupManagerImpl myBackupManager;
  // Set from the request through setBackupFilename; it is only a name, resolved against the export
  // directory in getBackupFile.
  private String myBackupFilename;
  // Zero by default; a positive value, set by the result button's URL, switches action() to
  // showing a stored result.
  private long myRestoreProcessStateId;
  // Filled only on the result path of action(); null while the form is shown or a job is being
  // started.
  private RestoreProcessState myState;

  public StructureRestore(StructureLicenseManager licenseManager, StructurePluginHelper helper, JiraHome jiraHome,
    StructureJobManager jobManager, ProcessHandleManager processHandleManager, StatefulManager statefulManager,
    StructureBackupManagerImpl backupManager)
  {
    super(licenseManager, helper);
    myJiraHome = jiraHome;
    myJobManager = jobManager;
    myProcessHandleManager = processHandleManager;
    myStatefulManager = statefulManager;
    myBackupManager = backupManager;
  }

  @Override
  protected String action() throws ResultException {
    // Every path, including viewing a stored result, needs a system administrator.
    checkSystemAdmin();
    // The result button that doJob adds carries this id, so a positive value means the job has
    // already finished and stored its state.
    if (myRestoreProcessStateId > 0) {
      try {
        myState = myStatefulManager.getState(myRestoreProcessStateId, RestoreProcessState.class);
      } catch (StatefulManager.StateException e) {
        // An id the StatefulManager can't resolve to a RestoreProcessState ends on an error page
        // instead of a result page with a null state.
        throw new ResultException(ERROR, getText("str.admin.restore.error.noState"));
      }
      // A failed job shows its stored text as the error; that text was HTML-encoded when the job
      // built it.
      if (myState.errorText != null) throw new ResultException(ERROR, myState.errorText);
      return SUCCESS;
    }
    // Until the form is submitted, only the input view is returned; nothing is checked or started.
    if (!isExecuted()) return INPUT;
    requireXsrfChecked();
    // The file is validated here, in the request, so a bad name is reported at once and no job or
    // process handle is created for it.
    File file = getBackupFile();
    boolean preview = getBoolean("preview");
    // The handle is created before the job so that its id can go into the redirect while the job
    // updates its status and buttons.
    ProcessHandle handle = myProcessHandleManager.createNew(StructureAuth.getUser(), new ProcessDisplayParameters.Builder()
      .withProcessName(preview ? "str.admin.restore.preview.process.name" : "str.admin.restore.process.name").build());
    try {
      // The requesting user is captured now and carried into the job, which uses it for the
      // collator of the preview.
      myJobManager.execute(new RestoreJob(file, preview, handle, StructureAuth.getUser()), "system");
    } catch (StructureJobException e) {
      log.warn("structure restore: cannot execute background job", e);
      throw new ResultException(ERROR, getText("str.admin.restore.exception", htmlEncode(e.getLocalizedMessage())));
    }
    // while a restore runs the plug-in is locked, so its progress page skips the lock
    return getRedirectToProcess(handle.getId(), true, !preview);
  }

  /**
   * The named file, which must be in the export directory, where backups are written.
   */
  @NotNull
  private File getBackupFile() throws ResultException {
    File dir = myJiraHome.getExportDirectory();
    if (dir == null) throw new ResultException(ERROR, getText("str.admin.backup.no-safe-path"));
    if (StringUtils.isBlank(myBackupFilename)) throw new ResultException(ERROR, getText("str.admin.backup.nofilename"));
    File file = new File(dir, myBackupFilename);
    try {
      // Canonical paths resolve ".." and links, so a name that leaves the directory is refused:
      // with dir /home/export, "../etc/x" becomes /home/etc/x, which lacks the prefix
      // "/home/export/". The appended separator also refuses a sibling such as /home/export2/x,
      // and a name that resolves to the directory itself.
      if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
        throw new ResultException(ERROR, getText("str.admin.backup.unsafe-filename", dir));
      }
    } catch (IOException e) {
      // getCanonicalPath can throw IOException for a name the file system can't resolve.
      throw new ResultException(ERROR, getText("str.admin.backup.invalid-filename"));
    }
    // The path must exist and be a regular file; a directory is refused.
    if (!file.isFile()) throw new ResultException(ERROR, getText("str.admin.restore.nofile", file.getPath()));
    return file;
  }

  public String getSafeBackupPath() {
    File dir = myJiraHome.getExportDirectory();
    // An empty string rather than null when there is no export directory.
    return dir == null ? "" : dir.getPath();
  }

  public String getBackupFilename() {
    return myBackupFilename;
  }

  public void setBackupFilename(String backupFilename) {
    myBackupFilename = backupFilename;
  }

  public long getRestoreProcessStateId() {
    return myRestoreProcessStateId;
  }

  public void setRestoreProcessStateId(long restoreProcessStateId) {
    myRestoreProcessStateId = restoreProcessStateId;
  }

  public RestoreProcessState getState() {
    return myState;
  }

  /**
   * What a restore or a preview ended with, kept for the result page. A null errorText means it
   * succeeded.
   */
  public static class RestoreProcessState {
    /**
     * Set only after construction, and only on the failure path in doJob; action() checks it
     * before returning the result page.
     */
    @Nullable
    String errorText;
    /**
     * Keyed by structure id, as the per-structure error lookups in restore() use it; null for
     * previews and failures.
     */
    final Map<Long, String> myRestored;
    /**
     * Never null; starts empty, and only restore() adds to it.
     */
    final List<String> myProblems = new ArrayList<>();
    /**
     * Non-null only for a preview; isPreview relies on this.
     */
    final List<MigratePreview> myPreviews;
    /**
     * Restores and failures pass true for both flags, so only a preview can report something
     * unresolved.
     */
    final boolean mySynchronizerOwnersResolved;
    final boolean myConfigurationResolved;

    RestoreProcessState(Map<Long, String> restored, List<MigratePreview> previews, boolean synchronizerOwnersResolved,
      boolean configurationResolved)
    {
      myRestored = restored;
      myPreviews = previews;
      mySynchronizerOwnersResolved = synchronizerOwnersResolved;
      myConfigurationResolved = configurationResolved;
    }

    /**
     * A failed preview is built with null previews and so reads as not a preview, but action()
     * stops at its errorText first.
     */
    public boolean isPreview() {
      return myPreviews != null;
    }

    public Map<Long, String> getRestored() {
      return myRestored;
    }

    public List<String> getProblems() {
      return myProblems;
    }

    public List<MigratePreview> getPreviews() {
      return myPreviews;
    }

    public boolean isSynchronizerOwnersResolved() {
      return mySynchronizerOwnersResolved;
    }

    public boolean isConfigurationResolved() {
      return myConfigurationResolved;
    }
  }

  // Non-static, so it uses the outer action's managers, getText and logger while running under the
  // job manager.
  private class RestoreJob extends AbstractStructureJob {
    private final File myFile;
    private final boolean myPreview;
    private final ProcessHandle myProcessHandle;
    private final ApplicationUser myUser;

    private RestoreJob(File file, boolean preview, ProcessHandle processHandle, ApplicationUser user) {
      myFile = file;
      myPreview = preview;
      myProcessHandle = processHandle;
      myUser = user;
    }

    @Override
    protected void doJob() {
      // RUNNING is set before the work and FINISHED after the state is stored; a failure still
      // ends FINISHED, with the failure carried in errorText.
      myProcessHandle.setStatus(ProcessStatus.RUNNING);
      RestoreProcessState state;
      try {
        // The flag chosen in action() selects the mode.
        state = myPreview ? preview() : restore();
      } catch (Exception | LinkageError e) {
        log.error("restore failed", e);
        state = new RestoreProcessState(null, null, true, true);
        // String.valueOf turns a null message into "null", and abbreviate keeps at most 256
        // characters, so a 300-character message becomes its first 253 characters plus "...".
        state.errorText = getText("str.admin.restore.exception", htmlEncode(StringUtils.abbreviate(String.valueOf(e.getMessage()), 256)));
      }
      // The returned id is the only way back to this state, through the button added below.
      long stateId = myStatefulManager.putState(state);
      // The builder starts from the handle's current parameters, so the process name set in
      // action() is kept and only the button is added.
      myProcessHandle.setParameters(new ProcessDisplayParameters.Builder(myProcessHandle.getParameters())
        .addButton("StructureRestore.jspa?restoreProcessStateId=" + stateId, "str.admin.backup.process.showResult")
        .build());
      myProcessHandle.setStatus(ProcessStatus.FINISHED);
    }

    private RestoreProcessState restore() throws IOException {
      RestoreOperationImpl2x restore = myBackupManager.restore(myFile);
      RestoreProcessState state = new RestoreProcessState(restore.getRestoredStructures(), null, true, true);
      ErrorsContainerImpl errors = restore.getErrorsContainer();
      // Per-structure errors are looked up only for ids that appear in the restored map.
      for (Long id : state.myRestored.keySet()) {
        if (errors.getInvalidStructureItems().containsKey(id)) {
          state.myProblems.add(getText("str.admin.restore.invalid-items", String.valueOf(id), errors.getInvalidStructureItems().lget().size()));
        }
        if (errors.getStructureOtherProblems().containsKey(id)) state.myProblems.addAll(errors.getStructureOtherProblems().lget());
      }
      // Synchronizer messages are added as they are, after the per-structure problems and before
      // the other problems.
      for (LongObjIterator<String> it : errors.getInvalidSynchronizerMessages()) state.myProblems.add(it.right());
      state.myProblems.addAll(errors.getOtherProblems());
      return state;
    }

    private RestoreProcessState preview() throws IOException {
      MigratePreviewOperation preview = myBackupManager.migratePreview(myFile);
      return new RestoreProcessState(null, preview.getPreviews(myHelper.getCollator(myUser)), preview.isSynchronizerOwnersResolved(),
        preview.getConfigurationMigratePreview() == null || !preview.getConfigurationMigratePreview().hasUnresolved());
    }

    public ApplicationUser getUser() {
      return myUser;
    }
  }
}
