/*
 * License details admin action built on a shared license-details base class. It supplies this
 * plugin's key, the redirect path, and evaluation, renewal and marketplace links built from the
 * Jira server id or the base URL. When the request parameter "debug" is true, debug() builds a
 * plain-text report and selects the debug view. The report covers plugin version, license state,
 * clock readings and internal license-manager fields read by name through CommonHacks.getField.
 * The report is kept in myDebugInfo and exposed through getDebugInfo.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.license.LicenseManagerImpl;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.license.VendorLicenseDataProvider;
import com.almworks.structure.commons.license.web.AbstractLicenseDetailsAction;
import com.almworks.structure.commons.util.CommonHacks;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.TimeZone;

/**
 * The page answers both GET and POST requests.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureLicenseDetails extends AbstractLicenseDetailsAction {
  private final StructurePluginHelper myHelper;
  // Holds the report built by prepareDebugInfo and stays null unless debug mode ran.
  private String myDebugInfo;

  public StructureLicenseDetails(StructurePluginHelper helper, final StructureLicenseManager licenseManager,
    JiraLicenseManager jiraLicenseManager, ApplicationProperties applicationProperties)
  {
    super(licenseManager, jiraLicenseManager, applicationProperties, helper.getPluginAccessor());
    myHelper = helper;
  }

  public StructurePluginHelper getHelper() {
    return myHelper;
  }

  // Returns the "debug" view name only when the debug flag is set. Otherwise it returns null, so
  // no debug view is chosen.
  protected String debug() {
    if (getBoolean("debug")) {
      prepareDebugInfo();
      return "debug";
    }
    return null;
  }

  protected String getLicenseRedirect() {
    return "/secure/admin/StructureLicenseDetails.jspa";
  }

  protected String getPluginKey() {
    return "com.almworks.jira.structure";
  }

  public String getEvaluationUrl() {
    // The server id is URL-encoded so it can be placed in the query string.
    return "http://vendor.example/structure/evaluate.html?serverId=" + StructureUtil.encodeURL(myJiraLicenseManager.getServerId());
  }

  public String getEvaluationMailUrl() {
    // The fixed subject prefix has its whitespace replaced with %20 for the mailto subject. The
    // encoded server id is appended after it.
    return "mailto:sales@vendor.example?subject=" + ("Structure License Request, Server ID ".replaceAll("\\s", "%20")) + StructureUtil.encodeURL(myJiraLicenseManager.getServerId());
  }

  public String getRenewalMailUrl() {
    return "mailto:sales@vendor.example?subject=" + ("Structure Renewal Request, Server ID ".replaceAll("\\s", "%20")) + StructureUtil.encodeURL(myJiraLicenseManager.getServerId());
  }

  public String getUpmManageUrl() {
    return myApplicationProperties.getBaseUrl() + "/plugins/servlet/upm#manage/com.almworks.jira.structure";
  }

  public String getMarketplaceUrl() {
    return "https://marketplace.atlassian.com/plugins/com.almworks.jira.structure";
  }

  private void prepareDebugInfo() {
    StringBuilder b = new StringBuilder();
    try {
      b.append("---- Structure License Debug Report ----");
      // myPluginInfo may be null, so the literal text "null" is written instead of calling
      // getVersion.
      b.append("\nplugin version: ").append(myPluginInfo == null ? "null" : myPluginInfo.getVersion());
      b.append("\nrelease date: ").append(getReleaseDate());
      b.append("\nserver id: ").append(myJiraLicenseManager.getServerId());
      b.append("\nlicense error: ").append(getInstalledLicenseError());
      b.append("\neffective license: ").append(myEffectiveLicense);
      b.append("\nlicense installed: ").append(myLicenseManager.isLicenseInstalled());
      b.append("\nhas any license: ").append(myLicenseManager.hasAnyLicense());
      b.append("\n");

      b.append("\nis_effective_disabled: ").append(isEffectiveLicenseDisabled());
      b.append("\nexpire_soon: ").append(isLicenseExpiringSoon());
      b.append("\nstructureboard_licensed: ").append(myLicenseManager.isLicensed());
      b.append("\n");
      long now = System.currentTimeMillis();
      b.append("\ncurrentTimeMillis: ").append(now);
      // The JVM default time zone name is written next to the formatted time, so the report shows
      // which zone the reader should assume.
      b.append("\ndatetime: ").append(myDateTimeFormat.format(new Date(now))).append(" (").append(TimeZone.getDefault().getDisplayName()).append(')');
      b.append("\nnanoTime: ").append(System.nanoTime());
      b.append("\n");
      // Each call appends one "VLM.<name>: value" line for a named field of the vendor license
      // manager.
      debugVLMProperty(b, "myLastValidationTimeNano");
      debugVLMProperty(b, "myLastValidationTimeMillis");
      debugVLMProperty(b, "myEffectiveLicenseValid");
      debugVLMProperty(b, "myInstalledLicenseError");
      debugVLMProperty(b, "myReleaseDate");

    } catch (Exception | LinkageError e) {
      b.append("\n\n");
      b.append("Caught ").append(e).append(":\n");
      final StringWriter wr = new StringWriter();
      final PrintWriter pw = new PrintWriter(wr);
      e.printStackTrace(pw);
      pw.close();
      b.append(wr.toString());
    }
    // The report is stored even when an exception interrupted it, so the debug view always has
    // text.
    myDebugInfo = b.toString();
  }

  // Looks through to the vendor manager first. If myLicenseManager is a LicenseManagerImpl, its
  // myVendorManager field replaces lm. If lm is then a VendorLicenseDataProvider, the named field
  // is read. Otherwise the manager's class is recorded. If the unwrap throws, value is "!" plus
  // the exception and lm stays as it was. Because value is no longer null, the class line is then
  // skipped.
  private void debugVLMProperty(StringBuilder b, String name) {
    String value = null;
    StructureLicenseManager lm = myLicenseManager;
    if (lm instanceof LicenseManagerImpl) {
      try {
        lm = (StructureLicenseManager) CommonHacks.getField(lm, "myVendorManager");
      } catch (Exception e) {
        value = "!" + e;
      }
    }
    if (lm instanceof VendorLicenseDataProvider) {
      try {
        // The cast selects the String.valueOf(Object) overload, so a null field prints as "null".
        value = String.valueOf((Object) CommonHacks.getField(lm, name));
      } catch (Exception e) {
        value = "!" + e;
      }
    } else if (value == null)
      value = "cls(" + myLicenseManager.getClass() + ")";
    b.append("\nVLM.").append(name).append(": ").append(value);
  }

  public String getDebugInfo() {
    return StructureUtil.nn(myDebugInfo);
  }
}
