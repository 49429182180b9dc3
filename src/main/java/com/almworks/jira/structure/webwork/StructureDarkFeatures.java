/*
 * Admin-only GET page that sits behind WebSudo and does nothing beyond checking admin rights and
 * rendering its view.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.sal.api.websudo.WebSudoRequired;

import webwork.action.ResultException;

/**
 * @noinspection UnusedDeclaration
 */
@WebSudoRequired
@SupportedMethods({RequestMethod.GET})
public class StructureDarkFeatures extends StructureAdminActionSupport {
  public StructureDarkFeatures(StructureLicenseManager licenseManager, StructurePluginHelper helper) {
    super(licenseManager, helper);
  }

  @Override
  protected String action() throws ResultException {
    // Uses checkAdmin rather than the system-admin check, so ordinary JIRA administrators can open
    // this page.
    checkAdmin();
    return SUCCESS;
  }
}
