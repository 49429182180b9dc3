/*
 * Adds license checks to administrative actions. It keeps the license manager and gives subclasses
 * checkLicensed, which aborts the request with the "disabled" result whenever isLicensed(), as
 * answered by the license manager, is false.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.structure.commons.license.StructureLicenseManager;

import webwork.action.ResultException;

public abstract class StructureAdminActionSupport extends StructureActionSupport {
  protected final StructureLicenseManager myLicenseManager;

  public StructureAdminActionSupport(StructureLicenseManager licenseManager, StructurePluginHelper helper) {
    super(helper);
    myLicenseManager = licenseManager;
  }
  
  protected void checkLicensed() throws ResultException {
    if (!isLicensed())
      throw new ResultException("disabled");
  }

  public boolean isLicensed() {
    return myLicenseManager.isLicensed();
  }
}
