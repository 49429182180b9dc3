/*
 * Runs the admin page that writes a zipped Structure backup into JIRA's export directory in the
 * background, then shows how it ended. action() takes one of three paths: it shows a stored result
 * when backupProcessStateId is set, shows the form with every backup provider selected when
 * nothing was submitted, or validates the submitted form and starts a BackupJob. The job and the
 * request share one cluster lock. The request only probes the lock, while the job holds it for the
 * whole backup. When the job finishes, setResult stores a BackupProcessState and adds a button to
 * the process page that links back here with the stored id, which sends the request down the first
 * path.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.backup.BackupOperation;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.api.job.AbstractStructureJob;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.stateful.StatefulManager;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureBackup extends StructureAdminActionSupport {
  private static final Logger log = LoggerFactory.getLogger(StructureBackup.class);
  // Result name returned when the target file already exists and the user has not yet confirmed
  // overwriting it.
  private static final String CONFIRM = "confirm";
  // Checked form parameters with this prefix supply the plugin keys that setExtensionInfosFromForm
  // compares against the backup provider plugins.
  private static final String BACKUP_EXTENSION_PREFIX = "backup-ext-";

  private final JiraHome myJiraHome;
  private final StructureJobManager myStructureJobManager;
  // Cluster-wide lock, so at most one backup runs across nodes. runBackupJob only probes it, and
  // BackupJob holds it while the backup runs.
  private final ClusterLock myBackupLock;
  private final ProcessHandleManager myProcessHandleManager;
  private final StatefulManager myStatefulManager;
  private final StructureBackupManager myBackupManager;
  private final ExtensionService myExtensionService;
  private final PluginAccessor myPluginAccessor;
  // Base for the result button that BackupJob.setResult adds. For example, a base URL of "/jira"
  // becomes "/jira/secure/admin/StructureBackup.jspa".
  private final String myLandingUrl;
  // Stays null until the form is submitted. isBackupHistoryDisplayed treats null as true, while
  // getBackupHistoryValue treats it as false.
  private Boolean myBackupHistory;
  private Boolean myBackupGenericItemHistory;
  private String myBackupFilename;
  private boolean myConfirm;
  private String myDestinationFile;
  private List<ExtensionInfo> myExtensions;
  // A positive value means the request comes back from a finished job and must show that job's
  // stored BackupProcessState.
  private long myBackupProcessStateId;

  public StructureBackup(StructureLicenseManager licenseManager, StructurePluginHelper helper, JiraHome jiraHome,
      StructureJobManager structureJobManager, ClusterLockService clusterLockService,
      ProcessHandleManager processHandleManager, StatefulManager statefulManager,
      ApplicationProperties applicationProperties, StructureBackupManager backupManager,
      ExtensionService extensionService, PluginAccessor pluginAccessor)
  {
    super(licenseManager, helper);
    myJiraHome = jiraHome;
    myStructureJobManager = structureJobManager;
    myProcessHandleManager = processHandleManager;
    myStatefulManager = statefulManager;
    myBackupManager = backupManager;
    myExtensionService = extensionService;
    myPluginAccessor = pluginAccessor;
    String baseUrl = StructureUtil.nn(applicationProperties.getBaseUrl(UrlMode.RELATIVE));
    // Adds the missing slash so the fixed suffix joins cleanly, e.g. "/jira" becomes "/jira/".
    if (!baseUrl.endsWith("/")) baseUrl += "/";
    myLandingUrl = baseUrl + "secure/admin/StructureBackup.jspa";
    myBackupLock = clusterLockService.getLockForName("com.almworks.jira.structure.backup");
  }

  @Override
  protected String action() throws ResultException {
    // Runs before every branch, so even viewing a stored result needs system admin rights.
    checkSystemAdmin();

    try {
      // Checked before isExecuted(), so the link back from the result button never re-runs a
      // backup.
      if (getBackupProcessStateId() > 0) {
        return showBackupProcessState();
      }

      if (!isExecuted()) {
        loadExtensionInfos(plugin -> true);
        return INPUT;
      }
      // The XSRF check is applied only on the path that starts a job.
      requireXsrfChecked();
      setExtensionInfosFromForm();
      setBackupHistoryFromForm();
      setBackupGenericItemHistoryFromForm();

      // The order matters. The path is validated first, and the existence check then runs on the
      // operation's getFinalFile() rather than on the file the user typed.
      final File file = buildBackupFile();
      final BackupOperation backup = createBackupOperation(file);
      setAndCheckDestinationFile(backup.getFinalFile());
      return runBackupJob(backup);
    } catch (StructureJobException e) {
      log.warn("structure backup: cannot execute background job", e);
      addError("backupFilename", getText("str.admin.backup.exception", htmlEncode(e.getLocalizedMessage())));
      return ERROR;
    } catch (RuntimeException | LinkageError e) {
      // throwGeneralBackupProblem always throws itself. Writing the call as a throw makes it clear
      // the branch ends here.
      throw throwGeneralBackupProblem(e);
    }
  }

  private String showBackupProcessState() {
    try {
      // Reads the object that BackupJob.setResult stored under this id. An unknown id lands in the
      // StateException branch with a "no state" error.
      final BackupProcessState state = myStatefulManager.getState(myBackupProcessStateId, BackupProcessState.class);
      // An error text wins, and destinationFile is ignored for failed runs.
      if (state.errorText != null) {
        addError("backupFilename", state.errorText);
        return ERROR;
      }

      myDestinationFile = state.destinationFile;
      return SUCCESS;
    } catch (StatefulManager.StateException e) {
      addError("backupFilename", getText("str.admin.backup.error.noState"));
      StructureUtil.warnExceptionIfDebug(log, "cannot show backup process state", e);
      return ERROR;
    }
  }

  @NotNull
  private File buildBackupFile() throws ResultException {
    final File dir = getSafeBackupDirectory();
    // JIRA has no export directory, so there is nowhere the backup may be written.
    if (dir == null) {
      addError("backupFilename", getText("str.admin.backup.no-safe-path"));
      throw new ResultException(ERROR);
    }

    if (StringUtils.isBlank(getBackupFilename())) {
      addError("backupFilename", getText("str.admin.backup.nofilename"));
      throw new ResultException(ERROR);
    }

    final File file = new File(dir, getBackupFilename());
    try {
      // The canonical path resolves ".." and links before the prefix test. For example, with a
      // safe path of "/home/export/", the name "../x.zip" resolves to "/home/x.zip", which does
      // not start with the prefix and is rejected.
      String path = file.getCanonicalPath();
      if (path.indexOf(getSafeBackupPath()) != 0) {
        addError("backupFilename", getText("str.admin.backup.unsafe-filename", dir));
        throw new ResultException(ERROR);
      }
    } catch (IOException e) {
      addError("backupFilename", getText("str.admin.backup.invalid-filename"));
      throw new ResultException(ERROR);
    }
    return file;
  }

  private void setExtensionInfosFromForm() {
    final Set<String> selectedExtensions = new HashSet<>();
    // The collected values are plugin keys, and only providers whose key is in this set are marked
    // selected.
    collectCheckedParams(BACKUP_EXTENSION_PREFIX, selectedExtensions::add);
    loadExtensionInfos(plugin -> selectedExtensions.stream().anyMatch(plugin.getKey()::equals));
  }

  private void loadExtensionInfos(Function<Plugin, Boolean> selectedPredicate) {
    // Builds one entry per app key of the registered backup providers, resolved to its plugin for
    // the key and the display name.
    myExtensions = myExtensionService.getStructureBackupProviders().getProvidersByApp().keySet().stream()
        .map(myPluginAccessor::getPlugin)
        .map(plugin -> new ExtensionInfo(plugin.getKey(), plugin.getName(), selectedPredicate.apply(plugin)))
        .collect(Collectors.toList());
  }

  @NotNull
  private BackupOperation createBackupOperation(File file) {
    // Every backup made through this page is zipped.
    return myBackupManager.backup()
        .setFile(file)
        .setUseZip(true)
        .setBackupHistory(getBackupHistoryValue())
        .setBackupGenericItemHistory(getBackupGenericItemHistoryValue())
        .setBackupExtensions(getSelectedExtensions());
  }

  private void setAndCheckDestinationFile(@NotNull File destinationFile) throws ResultException {
    // Set before the checks so the confirm page can show the path. BackupJob.doBackup also reads
    // this outer field as the job's destination.
    myDestinationFile = destinationFile.getAbsolutePath();

    // A new file passes straight through. An existing file that cannot be written is an error, and
    // an existing writable file needs myConfirm from a resubmitted form.
    if (destinationFile.exists()) {
      if (!destinationFile.canWrite()) {
        addError("backupFilename", getText("str.admin.backup.file.unwriteable", destinationFile.getPath()));
        throw new ResultException(ERROR);
      } else if (!myConfirm) {
        throw new ResultException(CONFIRM);
      }
    }
  }

  private String runBackupJob(BackupOperation backup) throws StructureJobException, ResultException {
    // If lock is available, we don't need it. We just check whether the lock is available. This is a non-exclusive optimization.
    if (myBackupLock.tryLock()) {
      myBackupLock.unlock();
    } else {
      // The lock is held, meaning a job on some node is still running, so no second job is queued.
      log.warn("Backup is in progress");
      addError("backupFilename", getText("str.admin.backup.error.alreadyRunning"));
      return ERROR;
    }

    String backupProcessName = getText("str.admin.backup.process.name");
    ProcessDisplayParameters dispParams = new ProcessDisplayParameters.Builder()
        .withProcessName(backupProcessName)
        .build();
    // The current user is captured now, both for the process handle and for the job that runs
    // later outside this request.
    ProcessHandle processHandle = myProcessHandleManager.createNew(StructureAuth.getUser(), dispParams);

    BackupJob backupJob = new BackupJob(backup, processHandle, StructureAuth.getUser());
    myStructureJobManager.execute(backupJob, "system");

    // Sends the browser to the process page, where the job's result button appears when it
    // finishes.
    return getRedirectToProcess(processHandle.getId(), true, false);
  }

  private ResultException throwGeneralBackupProblem(Throwable e) throws ResultException {
    // Logs the problem, puts the message on the filename field and ends the action with ERROR. It
    // never returns normally.
    log.error("backup problem " + e, e);
    String errorText = getErrorText(e);
    addError("backupFilename", errorText);
    throw new ResultException(ERROR);
  }

  private String getErrorText(Throwable e) {
    String message = e.getMessage();
    // Some throwables carry no message, so toString() at least gives the class name.
    if (StringUtils.isEmpty(message))
      message = e.toString();
    // Caps the text at 256 characters before HTML-encoding it into the localized message.
    message = StringUtils.abbreviate(message, 256);
    return getText("str.admin.backup.exception", htmlEncode(message));
  }


  // Returns the canonical export directory with a trailing separator, or "" when there is no
  // directory or resolving it fails. For example, "/var/jira/export" becomes "/var/jira/export/".
  public String getSafeBackupPath() {
    final File file = getSafeBackupDirectory();
    if (file == null)
      return "";
    try {
      String path = file.getCanonicalPath();
      if (path.length() > 0) {
        // after getCanonicalPath, separator must be \ (on Windows) or / -- to prevent paths like /path/with/no/sep/pathstartswith-there.zip from being considered valid
        char c = path.charAt(path.length() - 1);
        if (c != '/' && c != '\\')
          path += File.separator;
      }
      return path;
    } catch (IOException e) {
      log.warn("cannot get path", e);
    }
    return "";
  }

  public Set<String> getSelectedExtensions() {
    // Depends on myExtensions having been loaded by loadExtensionInfos, which action() does before
    // createBackupOperation.
    return myExtensions.stream().filter(ExtensionInfo::getSelected).map(ExtensionInfo::getKey).collect(Collectors.toSet());
  }

  public File getSafeBackupDirectory() {
    return myJiraHome.getExportDirectory();
  }

  public boolean isSafeBackupPathSet() {
    return getSafeBackupDirectory() != null;
  }

  public String getBackupFilename() {
    return myBackupFilename;
  }

  public void setBackupFilename(String backupFilename) {
    myBackupFilename = backupFilename;
  }

  public boolean isBackupHistoryDisplayed() {
    // null (when form not filled) -> true
    return myBackupHistory == null || myBackupHistory;
  }

  public boolean isBackupGenericItemHistoryDisplayed() {
    // null (when form not filled) -> true
    return myBackupGenericItemHistory == null || myBackupGenericItemHistory;
  }

  // JSP passes strings to methods
  public void setBackupHistory(String backupHistory) {
    // Any text other than "true" in any letter case, including null, gives false.
    myBackupHistory = "true".equalsIgnoreCase(backupHistory);
  }

  // JSP passes strings to methods
  public void setBackupGenericItemHistory(String backupGenericItemHistory) {
    myBackupGenericItemHistory = "true".equalsIgnoreCase(backupGenericItemHistory);
  }

  // JSP gets strings from methods
  public String getBackupHistory() {
    // Built from the effective value, so an unfilled form renders "false".
    return String.valueOf(getBackupHistoryValue());
  }

  // JSP gets strings from methods
  public String getBackupGenericItemHistory() {
    return String.valueOf(getBackupGenericItemHistoryValue());
  }

  // false if null (when form not filled)
  public boolean getBackupHistoryValue() {
    return Boolean.TRUE.equals(myBackupHistory);
  }

  // false if null (when form not filled)
  public boolean getBackupGenericItemHistoryValue() {
    return Boolean.TRUE.equals(myBackupGenericItemHistory);
  }

  private void setBackupHistoryFromForm() {
    // The submitted form parameter replaces whatever the string setter stored.
    myBackupHistory = getBoolean("backupHistory");
  }

  private void setBackupGenericItemHistoryFromForm() {
    myBackupGenericItemHistory = getBoolean("backupGenericItemHistory");
  }

  public boolean isConfirm() {
    return myConfirm;
  }

  public void setConfirm(boolean confirm) {
    myConfirm = confirm;
  }

  public long getBackupProcessStateId() {
    return myBackupProcessStateId;
  }

  public void setBackupProcessStateId(long backupProcessStateId) {
    myBackupProcessStateId = backupProcessStateId;
  }

  public String getDestinationFile() {
    return myDestinationFile;
  }

  public List<ExtensionInfo> getExtensions() {
    return myExtensions;
  }

  public String getBackupExtensionLabel(@NotNull String name) {
    return getText("str.admin.backup.extension.tip", name);
  }

  // Carries a job's outcome through StatefulManager from the background job to a later request. A
  // non-null errorText marks a failed run.
  private static class BackupProcessState {
    @Nullable
    String errorText;
    @Nullable
    String destinationFile;
  }

  // A non-static inner class, so it reads the action's lock, destination, landing URL, state
  // manager and getErrorText from the request that created it.
  private class BackupJob extends AbstractStructureJob {
    private final BackupOperation myOperation;
    private final ProcessHandle myProcessHandle;
    private final ApplicationUser myUser;

    private BackupJob(@NotNull BackupOperation operation, @NotNull ProcessHandle processHandle, ApplicationUser user) {
      myOperation = operation;
      myProcessHandle = processHandle;
      myUser = user;
    }

    @Override
    protected void doJob() throws Exception {
      try {
        runBackupProcess();
      } finally {
        // Marks the process finished even when the backup or storing its result throws.
        myProcessHandle.setStatus(ProcessStatus.FINISHED);
      }
    }

    private void runBackupProcess() throws InterruptedException {
      // There is a possibility that someone acquires the lock between tryLock and tryLock here.
      // Ignoring this possibility because it will not break anything.
      if (myBackupLock.tryLock(10, TimeUnit.MINUTES)) {
        try {
          myProcessHandle.setStatus(ProcessStatus.RUNNING);

          log.warn("backup started");

          BackupProcessState state;
          try {
            // doBackup already records failures of the backup itself. It lets only Errors other
            // than LinkageError escape, and those pass this catch unrecorded while the finally
            // blocks still release the lock.
            state = doBackup(myOperation);
          } catch (Exception e) {
            state = createErrorState(getErrorText(e));
          }
          setResult(state);
        } finally {
          // The nested finally releases the lock even if logging throws.
          try {
            log.warn("backup finished");
          } finally {
            myBackupLock.unlock();
          }
        }
      } else {
        setResult(createErrorState(getText("str.admin.backup.error.alreadyRunning")));
      }
    }

    private BackupProcessState doBackup(BackupOperation backup) {
      BackupProcessState state = new BackupProcessState();
      // Copies the path that setAndCheckDestinationFile stored on the outer action.
      state.destinationFile = myDestinationFile;
      try {
        backup.backup();
      } catch (Throwable e) {
        log.error("backup failed", e);
        state.errorText = getErrorText(e);
        // LinkageError is recorded like an ordinary failure. Any other Error is rethrown after its
        // text is set on a state that is never stored.
        if (e instanceof Error && !(e instanceof LinkageError)) {
          throw (Error) e;
        }
      }
      return state;
    }

    private BackupProcessState createErrorState(String errorText) {
      BackupProcessState state = new BackupProcessState();
      state.errorText = errorText;
      return state;
    }

    private void setResult(BackupProcessState state) {
      // The returned id becomes the link parameter. For example, an id of 42 gives the landing URL
      // plus "?backupProcessStateId=42", which makes action() show this state.
      long stateId = myStatefulManager.putState(state);
      String url = myLandingUrl + "?backupProcessStateId=" + stateId;
      // Copies the process's current display parameters and adds the result button, so the
      // existing name is kept.
      ProcessDisplayParameters newParams = new ProcessDisplayParameters.Builder(myProcessHandle.getParameters())
          .addButton(url, "str.admin.backup.process.showResult")
          .build();
      myProcessHandle.setParameters(newParams);
    }

    public ApplicationUser getUser() {
      return myUser;
    }
  }

  // Read-only row for the form's extension checkboxes: plugin key, display name and whether it is
  // ticked.
  public static class ExtensionInfo {
    private final String myKey;
    private final String myName;
    private final boolean mySelected;

    private ExtensionInfo(String key, String name, boolean selected) {
      myKey = key;
      myName = name;
      mySelected = selected;
    }

    public String getKey() {
      return myKey;
    }

    public String getName() {
      return myName;
    }

    public boolean getSelected() {
      return mySelected;
    }
  }
}
