/*
 * Adapts a user, a request and an i18n helper to IssueLinksInfoProvider. Issue operations come
 * from Util for that user and request, and text keys are resolved through the helper.
 */
package com.almworks.jira.structure.webelements.project;

import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.webelements.IssueLinksInfoProvider;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class TabPanelLinksInfoProvider implements IssueLinksInfoProvider {
  private final ApplicationUser myUser;
  private final HttpServletRequest myRequest;
  private final I18nHelper myI18nBean;

  public TabPanelLinksInfoProvider(ApplicationUser user, HttpServletRequest request, I18nHelper i18n) {
    myUser = user;
    myRequest = request;
    myI18nBean = i18n;
  }

  @Override
  public List<SimpleLink> getIssueOperations() {
    // The operations are recomputed on every call from the stored user and request, not cached.
    return Util.getIssueOperations(myUser, myRequest);
  }

  @Override
  public String getText(String key) {
    return myI18nBean.getText(key);
  }
}
