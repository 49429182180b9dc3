/*
 * A webwork action that clears Structure caches. Setters receive the operation name, the target
 * user name, the redirect and the confirm flag. Without confirm it only returns SUCCESS. With
 * confirm it checks XSRF, looks the name up in a fixed map of four operations, requires admin for
 * all but clearOwnCaches, runs the operation and redirects.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class ClearStructureCaches extends StructureActionSupport {
  private final static Logger logger = LoggerFactory.getLogger(ClearStructureCaches.class);

  private final StructureLicenseManager myLicenseManager;
  private final Map<String, Runnable> myActionsMap;
  private String myUser;
  private String myAction;
  private String myRedirect;
  private boolean myConfirm;

  public ClearStructureCaches(StructurePluginHelper helper, StructureLicenseManager licenseManager) {
    super(helper);
    myLicenseManager = licenseManager;
    // The method references are evaluated here, after super(helper), so they bind to the inherited
    // myCacheHelper as it stands at construction. The map keys are the only operation names that
    // are accepted.
    myActionsMap = ImmutableMap.of(
      "clearOwnCaches", (Runnable) myCacheHelper::clearCurrentUserStructureCaches,
      "clearUserCaches", (Runnable) this::clearUserCaches,
      "clearAllCaches", (Runnable) myCacheHelper::clearAllStructureCaches,
      "clearClusterCaches", (Runnable)myCacheHelper::clearAllStructureCachesOnAllNodes
    );
  }

  @Override
  protected String action() throws ResultException {
    requireStructureAccessible();
    initRedirect();
    if (myConfirm) {
      requireXsrfChecked();
      Runnable action = myActionsMap.get(myAction);
      if (action != null) {
        // Non-admins may run only clearOwnCaches. Any other known operation throws securitybreach
        // before it runs.
        if (!"clearOwnCaches".equals(myAction) && !myHelper.isAdmin())
          throw new ResultException("securitybreach");
        action.run();
        return getRedirect();
      } else {
        // An unknown operation name is only logged, and control falls through to SUCCESS.
        logger.warn("Action is not recognized: " + myAction);
      }
    }
    return SUCCESS;
  }

  private void initRedirect() {
    String redirect = myRedirect;
    // If no redirect was supplied, the return URL defaults to the Structure board.
    if (redirect == null) {
      redirect = "/secure/StructureBoard.jspa";
    }
    setDefaultReturnUrl(redirect);
  }

  // A missing user name or an unresolvable user only logs a warning. action() still redirects as
  // if the operation had run.
  private void clearUserCaches() {
    if (myUser == null) {
      logger.warn("User is not specified for " + myAction);
    } else {
      ApplicationUser user = myHelper.getUserManager().getUserByName(myUser);
      if (user == null) {
        logger.warn("Cannot resolve user " + myUser);
      } else {
        myCacheHelper.clearUserStructureCaches(user);
      }
    }
  }

  public boolean isLicensed() {
    return myLicenseManager.isLicensed();
  }

  public void setAction(String action) {
    myAction = action;
  }

  public void setUser(String user) {
    myUser = user;
  }

  public void setConfirm(boolean confirm) {
    myConfirm = confirm;
  }

  public void setRedirect(String redirect) {
    myRedirect = redirect;
  }
}
