// Stand-in for the Jira host API: base of webwork actions, with the user, i18n, errors and redirects of the host.
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import webwork.action.ActionSupport;
import webwork.action.CommandDriven;
import webwork.action.ServletActionContext;

public class JiraWebActionSupport extends ActionSupport implements CommandDriven, ErrorCollection {
  protected final HttpServletRequest request = ServletActionContext.getRequest();
  private String myReturnUrl;

  protected JiraAuthenticationContext getJiraAuthenticationContext() {
    return ComponentAccessor.getJiraAuthenticationContext();
  }

  /** Null when anonymous. */
  public ApplicationUser getLoggedInUser() {
    return getJiraAuthenticationContext().getLoggedInUser();
  }

  public I18nHelper getI18nHelper() {
    return getJiraAuthenticationContext().getI18nHelper();
  }

  @Override
  public Locale getLocale() {
    return getJiraAuthenticationContext().getLocale();
  }

  public ApplicationProperties getApplicationProperties() {
    return ComponentAccessor.getComponent(ApplicationProperties.class);
  }

  @Override
  public String getText(String key) {
    return getI18nHelper().getText(key);
  }

  /** The parameters fill {0}, {1}... */
  public String getText(String key, Object... parameters) {
    return getI18nHelper().getText(key, parameters);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Collection<String> getErrorMessages() {
    return super.getErrorMessages();
  }

  @Override
  @SuppressWarnings("unchecked")
  public Map<String, String> getErrors() {
    return super.getErrors();
  }

  @Override
  public boolean hasAnyErrors() {
    return !getErrors().isEmpty() || !getErrorMessages().isEmpty();
  }

  /** Checks a global permission by its old numeric id: 0 administer, 33 bulk change; other ids are never granted. */
  public boolean hasPermission(int permissionId) {
    GlobalPermissionKey key = permissionId == 0 ? GlobalPermissionKey.ADMINISTER : permissionId == 33 ? GlobalPermissionKey.BULK_CHANGE : null;
    return key != null && ComponentAccessor.getComponent(GlobalPermissionManager.class).hasPermission(key, getLoggedInUser());
  }

  public String getReturnUrl() {
    return myReturnUrl;
  }

  public void setReturnUrl(String returnUrl) {
    myReturnUrl = returnUrl;
  }

  /**
   * Redirects to the return URL if one is set, else to the given URL, and returns NONE; a URL
   * that starts with "/" is taken as relative to the host's context path. With errors, nothing is
   * sent and ERROR is returned.
   */
  public String getRedirect(String defaultUrl) {
    if (hasAnyErrors()) return ERROR;
    String url = myReturnUrl != null && !myReturnUrl.isEmpty() ? myReturnUrl : defaultUrl;
    if (url.startsWith("/") && request != null) url = request.getContextPath() + url;
    try {
      ServletActionContext.getResponse().sendRedirect(url);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return NONE;
  }

  /** Escapes the HTML special characters; null gives "". */
  public String htmlEncode(String text) {
    if (text == null) return "";
    StringBuilder r = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
      case '<': r.append("&lt;"); break;
      case '>': r.append("&gt;"); break;
      case '&': r.append("&amp;"); break;
      case '"': r.append("&quot;"); break;
      case '\'': r.append("&#39;"); break;
      default: r.append(c);
      }
    }
    return r.toString();
  }
}
