package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.cache.StructureCacheHelper;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.sync.SyncHideHelper;
import com.almworks.jira.structure.util.functions.SupplierE;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.function.Consumer;

import webwork.action.ActionContext;
import webwork.action.ResultException;

/**
 * Base of the plug-in's pages. The page's work is done in action(); a ResultException thrown from
 * it gives the page result, with its message (if any) shown as an error.
 * Results used by the views: "securitybreach" for a user without the right, "disabled" when the
 * plug-in is not available to the user.
 */
public abstract class StructureActionSupport extends JiraWebActionSupport {
  public static final String XSRF_TOKEN = "atl_token";

  protected final StructurePluginHelper myHelper;
  protected final StructureCacheHelper myCacheHelper;
  private String myDefaultReturnUrl;

  protected StructureActionSupport(StructurePluginHelper helper) {
    myHelper = helper;
    myCacheHelper = helper.getCacheHelper();
  }

  @Override
  protected String doExecute() throws Exception {
    return run(this::action);
  }

  protected String action() throws ResultException {
    return SUCCESS;
  }

  /**
   * Runs a page command, turning a thrown ResultException into its result.
   */
  protected String run(SupplierE<String, ResultException> code) {
    try {
      return code.get();
    } catch (ResultException e) {
      if (e.getMessage() != null) addErrorMessage(e.getMessage());
      return e.getResult();
    }
  }

  /**
   * The plug-in is off for the user, or locked (as during a restore): "disabled" for a logged-in
   * user, "securitybreach" for an anonymous one.
   */
  protected void requireStructureAccessible() throws ResultException {
    if (!myHelper.isStructureAvailableToCurrentUser()) {
      throw new ResultException(myHelper.isAuthenticated() ? "disabled" : "securitybreach");
    }
  }

  protected void checkAdmin() throws ResultException {
    if (!isAdmin()) throw new ResultException("securitybreach");
  }

  protected void checkSystemAdmin() throws ResultException {
    if (!myHelper.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, myHelper.getUser())) throw new ResultException("securitybreach");
  }

  /**
   * @return true while the plug-in is locked, as during a restore
   */
  protected boolean checkStopped() {
    return myHelper.isStructureLocked();
  }

  public StructureConfiguration getConfiguration() {
    return myHelper.getConfiguration();
  }

  public JiraWebResourceManager getWebResourceManager() {
    return ComponentAccessor.getComponent(JiraWebResourceManager.class);
  }

  public boolean isAdmin() {
    return myHelper.isAdmin();
  }

  public boolean isSyncEnabledOrInstalled() {
    return myHelper.instantiate(SyncHideHelper.class).isSyncEnabledOrInstalled();
  }

  /**
   * @return true when the page's form was submitted (a POST), as opposed to the page being shown
   */
  public boolean isExecuted() {
    return request != null && "POST".equalsIgnoreCase(request.getMethod());
  }

  /**
   * The request must carry the user's XSRF token, which the views take from getXsrfToken().
   */
  protected void requireXsrfChecked() throws ResultException {
    XsrfTokenGenerator generator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
    String token = getString(XSRF_TOKEN);
    if (generator == null || request == null || token == null || !generator.validateToken(request, token)) {
      throw new ResultException("securitybreach", getText("s.error.xsrf"));
    }
  }

  @Nullable
  public String getXsrfToken() {
    XsrfTokenGenerator generator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
    return generator == null || request == null ? null : generator.generateToken(request);
  }

  protected String getUserKey() {
    return StructureUtil.getUserKey(myHelper.getUser());
  }

  /**
   * Where getRedirect() goes when no return URL was given with the request.
   */
  protected void setDefaultReturnUrl(String url) {
    myDefaultReturnUrl = url;
  }

  protected String getRedirect() {
    return getRedirect(myDefaultReturnUrl == null ? "/secure/StructureBoard.jspa" : myDefaultReturnUrl);
  }

  protected String getRedirectToProcess(long processId) {
    return getRedirectToProcess(processId, false, false);
  }

  /**
   * Sends the user to the progress page of a background process, whatever the return URL.
   */
  protected String getRedirectToProcess(long processId, boolean forAdmin, boolean skipLock) {
    setReturnUrl(null);
    return getRedirect("/secure/StructureProcessStatus.jspa?processId=" + processId + (forAdmin ? "&forAdmin=true" : "")
      + (skipLock ? "&skipLock=true" : ""));
  }

  /**
   * The text HTML-encoded, cut to 50 characters with "..." if longer.
   */
  public String htmlAbbreviate(@Nullable String text) {
    return htmlEncode(StringUtils.abbreviate(StringUtils.defaultString(text), 50));
  }

  /**
   * @return the first value of the request parameter, or null
   */
  @Nullable
  protected static String getString(String name) {
    Map<?, ?> parameters = ActionContext.getParameters();
    Object value = parameters == null ? null : parameters.get(name);
    if (value instanceof Object[]) value = ((Object[]) value).length == 0 ? null : ((Object[]) value)[0];
    return value == null ? null : value.toString();
  }

  protected static boolean getBoolean(String name) {
    String value = getString(name);
    return "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
  }

  /**
   * Passes the rest of the name of each checked checkbox parameter whose name starts with the prefix.
   */
  protected static void collectCheckedParams(String prefix, Consumer<String> consumer) {
    Map<?, ?> parameters = ActionContext.getParameters();
    if (parameters == null) return;
    for (Object key : parameters.keySet()) {
      String name = String.valueOf(key);
      if (name.startsWith(prefix) && name.length() > prefix.length() && getBoolean(name)) {
        consumer.accept(name.substring(prefix.length()));
      }
    }
  }
}
