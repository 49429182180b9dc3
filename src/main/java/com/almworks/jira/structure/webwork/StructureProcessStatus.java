/*
 * Shows the state of one background process, picked by processId, and can cancel it. action()
 * checks structure access unless admin mode is on, then redirects when no positive id is given.
 * Otherwise init() loads the ProcessInfo and stops with an error if the process is unknown or
 * hidden from the user. The page getters all read that one loaded ProcessInfo, and each returns an
 * empty value, an empty map, false or -1 when it was not loaded. Request parameters go through the
 * setters before action() runs, and setForAdmin reads isAdmin() at that point.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.process.ProcessButtonParameters;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessInfo;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.process.ProcessHandleManagerImpl;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import webwork.action.ResultException;

/**
 * Only GET is accepted, so cancelling a process is also requested through a GET parameter, which
 * carries the anti-forgery token.
 */
@SupportedMethods(RequestMethod.GET)
public class StructureProcessStatus extends ManageStructureActionSupport {
  /**
   * Supplies the ProcessInfo for the requested id.
   */
  private final ProcessHandleManagerImpl myProcessManager;
  private long myProcessId;
  /**
   * Set only by init(); stays null when action() redirects early, which is why every getter checks
   * it.
   */
  private ProcessInfo myProcessInfo;
  /**
   * True only when the request asked for admin mode and the current user is an admin; see
   * setForAdmin.
   */
  private boolean myForAdmin;
  private boolean mySkipLock;
  private boolean myCancel;

  public StructureProcessStatus(StructurePluginHelper pluginHelper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager, ProcessHandleManagerImpl processManager)
  {
    super(pluginHelper, projectRoleManager, projectManager, structureManager);
    myProcessManager = processManager;
  }

  /**
   * With skipLock set this returns false without calling the inherited check, so a process page
   * can still be shown while that check would report the plugin as stopped.
   */
  protected boolean checkStopped() {
    return !mySkipLock && super.checkStopped();
  }

  protected String action() throws ResultException {
    if (!myForAdmin) {
      requireStructureAccessible();
    }
    setManageStructureAsReturnUrl();
    // Ids of zero or below mean no process was requested, so nothing is loaded and the getters
    // return their empty values.
    if(myProcessId <= 0) {
      return getRedirect();
    }
    // init throws for unknown or invisible processes, so cancel only ever reaches a process this
    // user may see, and only with the user's token.
    init();
    if (myCancel) {
      // The token is checked before cancel(), so a cancel request without a valid token ends here
      // and the process keeps running.
      requireXsrfChecked();
      myProcessInfo.cancel();
    }
    return "success";
  }

  private void init() throws ResultException {
    myProcessInfo = myProcessManager.getInfo(myProcessId);
    // Admins see any existing process, and other users only those visible to them. For example,
    // processId 42 with no such process gives the "error" result, with "42" passed into the
    // message.
    if(myProcessInfo == null || (!isAdmin() && !myProcessInfo.isVisibleTo(StructureAuth.getUser()))) {
      throw new ResultException("error", getText("s.process.noprocess", myProcessId + ""));
    }
  }

  public long getProcessId() {
    return myProcessId;
  }

  public void setProcessId(long processId) {
    myProcessId = processId;
  }

  @NotNull
  public String getStateText() {
    if (myProcessInfo == null)
      return "";
    ProcessStatus status = myProcessInfo.getStatus();
    if (status == null)
      return "";
    return getText("s.process.state.+" + status.name());
  }

  /**
   * true if this process has been properly finished (successfully or unsuccessfully)
   */
  public boolean isProcessFinished() {
    // Any status other than FINISHED, and a missing process, give false.
    return myProcessInfo != null && myProcessInfo.getStatus() == ProcessStatus.FINISHED;
  }

  @NotNull
  public String getProcessName(@NotNull Locale locale) {
    if (myProcessInfo == null)
      return "";
    ProcessDisplayParameters parameters = myProcessInfo.getParameters();
    if (parameters == null)
      return "";
    I18nText processName = parameters.getName();
    if (processName == null)
      return "";
    return StructureUtil.getText(locale, null, processName.getI18nKey(), processName.getArguments());
  }

  @NotNull
  public String getActivityText(@NotNull Locale locale) {
    if (myProcessInfo == null)
      return "";
    I18nText activity = myProcessInfo.getActivity();
    if (activity == null)
      return "";
    return StructureUtil.getText(locale, null, activity.getI18nKey(), activity.getArguments());
  }

  public int getPercentComplete() {
    // -1 marks the absence of a process, so the page can tell it apart from a process at 0%.
    return myProcessInfo == null ? -1 : myProcessInfo.getPercentComplete();
  }

  @NotNull
  public Map<String, String> getButtons(@NotNull Locale locale) {
    if (myProcessInfo == null)
      return Collections.emptyMap();
    ProcessDisplayParameters parameters = myProcessInfo.getParameters();
    if (parameters == null)
      return Collections.emptyMap();
    // Keys are the localized button captions and values are the button URLs, taken through a lazy
    // view. If two buttons share the same localized caption, uniqueIndex throws
    // IllegalArgumentException.
    return Maps.transformValues(Maps.uniqueIndex(parameters.getButtons(), i18nCaption(locale)), new Function<ProcessButtonParameters, String>() {
      public String apply(ProcessButtonParameters input) {
        return input.getUrl();
      }
    });
  }

  private Function<ProcessButtonParameters, String> i18nCaption(final Locale locale) {
    return new Function<ProcessButtonParameters, String>() {
      public String apply(ProcessButtonParameters input) {
        I18nText caption = input.getCaption();
        if (caption == null)
          return null;
        return StructureUtil.getText(locale, null, caption.getI18nKey(), caption.getArguments());
      }
    };
  }

  public void setForAdmin(boolean forAdmin) {
    // A non-admin sending forAdmin=true gets false here, so the structure access check in action()
    // still applies to them.
    myForAdmin = forAdmin && isAdmin();
  }

  /**
   * "forAdmin" is a special case - it allows administrator to access certain processes without having access to the associated structure.
   */
  public boolean isForAdmin() {
    return myForAdmin;
  }

  /**
   * Read by checkStopped to skip the inherited stopped check.
   */
  public void setSkipLock(boolean skipLock) {
    mySkipLock = skipLock;
  }

  public boolean isSkipLock() {
    return mySkipLock;
  }

  /**
   * Only acted on in action() after init() has found a visible process and the token has been
   * checked.
   */
  public void setCancel(boolean cancel) {
    myCancel = cancel;
  }

  public boolean isCancel() {
    return myCancel;
  }
}
