/*
 * Admin action for the structure maintenance page, reserved for system administrators. When the
 * editScheduledParams flag is set, it edits the scheduled maintenance parameters and redirects
 * back to this page on success. Otherwise it shows any running maintenance process. On submission
 * it checks the license and XSRF token, applies the run-once form values, starts runOnce, and
 * redirects to that process's progress page. Form values come from getFormParams. The remaining
 * getters and formatters feed the page view.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessUIController;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.maintenance.InvalidParamException;
import com.almworks.jira.structure.maintenance.StructureMaintenanceManager;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import webwork.action.ActionContext;
import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureMaintenance extends StructureAdminActionSupport {
  // Used both as the request flag selecting scheduled-parameter mode and as the name of the view
  // returned in that mode.
  private static final String EDIT_SCHEDULED_PARAMS = "editScheduledParams";
  private final StructureMaintenanceManager myMaintenanceManager;
  private final DateFormat myDateTimeFormat;
  private final ProcessHandleManager myHandlerManager;
  // Text for the error and edit views, set on each failure path before returning.
  private String myErrorMessage;
  // Zero means no process is running, which is what hasCurrentlyRunningProcess tests.
  private long myCurrentlyRunningProcessId;

  public StructureMaintenance(StructureLicenseManager licenseManager, StructurePluginHelper helper,
                              StructureMaintenanceManager maintenanceManager, ProcessHandleManager handlerManager) {
    super(licenseManager, helper);
    myMaintenanceManager = maintenanceManager;
    myHandlerManager = handlerManager;
    // Dates use MEDIUM style and times use FULL style, which includes the zone, in the action's
    // locale.
    myDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL, getLocale());
  }

  protected String action() throws ResultException {
    // The admin check comes before the mode split, so it guards both the run-once and scheduled
    // paths.
    checkSystemAdmin();
    if (getBoolean(EDIT_SCHEDULED_PARAMS)) {
      return actionScheduled();
    }
    // The running process is read before the isExecuted check, so a plain page view also shows it
    // and gets its display parameters set.
    myCurrentlyRunningProcessId = myMaintenanceManager.getCurrentlyRunningProcess();
    setupUI(myCurrentlyRunningProcessId);

    if (!isExecuted()) {
      return "success";
    }

    // A license is only needed to start a run, not to view the page.
    checkLicensed();
    requireXsrfChecked();
    Map<String, String> formParams = getFormParams();
    // If the manager rejects the submitted values, nothing is started and the bad-form message is
    // shown.
    if (!myMaintenanceManager.applyRunOnceParams(formParams)) {
      myErrorMessage = getText("s.admin.maintenance.error.bad.form");
      return "error";
    }

    try {
      long processId = myMaintenanceManager.runOnce();
      // A process id of 0 from runOnce means another run is already active.
      if (processId == 0) {
        myErrorMessage = getText("s.admin.maintenance.error.already.running");
        return "error";
      }
      // Attaches the name and back button to the new process before redirecting to its progress
      // page.
      setupUI(processId);
      return getRedirectToProcess(processId, true, false);
    } catch (StructureJobException e) {
      log.warn("Cannot execute background job", e);
      myErrorMessage = getText("s.admin.maintenance.error.not.started");
      return "error";
    }
  }

  private void setupUI(long processId) {
    ProcessUIController uiController = myHandlerManager.getUIController(processId);
    // If the manager returns no controller for the id, no display parameters are set.
    if (uiController == null)
      return;
    uiController.setParameters(createDisplayParameters());
  }

  private static ProcessDisplayParameters createDisplayParameters() {
    return new ProcessDisplayParameters.Builder().withProcessName("s.admin.maintenance.job.name")
        .addButton("StructureMaintenance.jspa", "s.common.back")
        .build();
  }

  private String actionScheduled() throws ResultException {
    checkLicensed();
    // Without a submission, the edit view is shown and nothing is checked or changed.
    if (!isExecuted()) return EDIT_SCHEDULED_PARAMS;
    requireXsrfChecked();
    Map<String, String> formParams = getFormParams();
    try {
      // A true result redirects back to the main page. A false result, or an
      // InvalidParamException, falls through to the bad-form message and the edit view. The
      // exception also attaches a field error under its key.
      if (myMaintenanceManager.applyScheduledParams(formParams)) {
        return getRedirect("/secure/admin/StructureMaintenance.jspa");
      }
    } catch (InvalidParamException invalidParam) {
      addError(invalidParam.getKey(), invalidParam.getMessage());
    }
    myErrorMessage = getText("s.admin.maintenance.error.bad.form");
    return EDIT_SCHEDULED_PARAMS;
  }

  public Map<String, String> getFormParams() {
    // Copies each single-value request parameter with a String key and a non-null value. Other
    // entries are dropped, and the result is always a new map.
    Map params = ActionContext.getSingleValueParameters();
    Map<String, String> result = new HashMap<>();
    for (Object o : params.keySet()) {
      if (!(o instanceof String))
        continue;
      String key = (String) o;
      String val = StructureUtil.getSingleParameter(params, key);
      if (val != null) result.put(key, val);
    }
    return result;
  }

  public String formatTime(Long time) {
    if (time == null) return "";
    // Null gives an empty string, and 0 gives the "never run" text. Any other value is formatted
    // as epoch milliseconds.
    return time == 0 ? getText("s.admin.maintenance.last.run.never") : myDateTimeFormat.format(time);
  }

  public boolean parseBoolean(String s) {
    // Only "true", ignoring case, yields true. Null and any other text yield false.
    return Boolean.parseBoolean(s);
  }

  public StructureMaintenanceManager getMaintenanceManager() {
    return myMaintenanceManager;
  }

  public String getErrorMessage() {
    return myErrorMessage;
  }

  public boolean hasCurrentlyRunningProcess() {
    return myCurrentlyRunningProcessId != 0;
  }

  public long getCurrentlyRunningProcess() {
    return myCurrentlyRunningProcessId;
  }

  public String getJvmTimeZone() {
    TimeZone tz = TimeZone.getDefault();
    // Gives the short name of the zone's standard time (false means no daylight-time name), using
    // US locale.
    return tz.getDisplayName(false, TimeZone.SHORT, Locale.US);
  }

  public boolean isDataCenter() {
    return CommonUtil.isDataCenter();
  }
}
