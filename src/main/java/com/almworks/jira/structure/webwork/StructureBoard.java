/*
 * Renders the Structure board page for GET requests. Users without Structure access get the
 * "disabled" result when logged in and "securitybreach" when anonymous. Otherwise it loads the
 * widget and issue shortcut resources. The view parameter is kept only when the user may view it,
 * and the current structure comes from the user's most recent accessible one.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.webelements.IssueLinksInfoProvider;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import webwork.action.ResultException;

@SupportedMethods(RequestMethod.GET)
public class StructureBoard extends StructureActionSupport implements IssueLinksInfoProvider {

  private final StructureViewManager myViewManager;
  private final StructureRecentsManager myRecentsManager;

  private Long myView;

  public StructureBoard(StructurePluginHelper helper, StructureViewManager viewManager, StructureRecentsManager recentsManager) {
    super(helper);
    myViewManager = viewManager;
    myRecentsManager = recentsManager;
  }

  @Override
  protected String action() throws ResultException {
    if (!myHelper.isStructureAvailableToCurrentUser())
      return myHelper.isAuthenticated() ? "disabled" : "securitybreach";
    myHelper.requireWidgetResource();
    myHelper.requireIssueShortcuts();
    return SUCCESS;
  }

  @Override
  public List<SimpleLink> getIssueOperations() {
    ApplicationUser user = getLoggedInUser();
    return Util.getIssueOperations(user, request);
  }

  public boolean isArchived() {
    return false;
  }

  public Long getView() {
    return myView;
  }

  public void setView(Long view) {
    // An inaccessible id is dropped silently, so getView stays null rather than exposing the view.
    if (myViewManager.isAccessible(view, PermissionLevel.VIEW))
      myView = view;
  }

  public Long getCurrentStructureId() {
    // Picks the user's most recently used structure that is still accessible, rather than a
    // request parameter.
    return myRecentsManager.getMostRecentAccessibleStructureId(StructureAuth.getUser());
  }
}
