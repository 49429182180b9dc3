/*
 * Admin page for attribute sensitivity settings, reachable only by GET. action() requires an
 * administrator, makes this page the default return URL and renders SUCCESS. A single shared
 * CalendarResourceIncluder is passed to the view through its getter.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.util.CalendarResourceIncluder;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET})
public class StructureAttributeSensitivity extends StructureAdminActionSupport {
  // One static instance serves every request of this action.
  private static final CalendarResourceIncluder CALENDAR_RESOURCE_INCLUDER = new CalendarResourceIncluder();

  public StructureAttributeSensitivity(StructureLicenseManager licenseManager, StructurePluginHelper helper) {
    super(licenseManager, helper);
  }

  @Override
  protected String action() throws ResultException {
    checkAdmin();
    setDefaultReturnUrl("/secure/admin/StructureAttributeSensitivity.jspa");
    return SUCCESS;
  }

  public CalendarResourceIncluder getCalendarResourceIncluder() {
    return CALENDAR_RESOURCE_INCLUDER;
  }

}
