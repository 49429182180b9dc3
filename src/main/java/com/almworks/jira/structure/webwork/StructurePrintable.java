/*
 * Renders a printable HTML page of a forest for the spec sent in the request. The setters take the
 * forest spec JSON, view, expand state and client filter; action() then parses the spec,
 * configures and prepares a PrintableExporter, and requests the page's web resources. The template
 * reads the exporter, depths, padding and title only after action() has run, since mySpec and
 * myExporter are set there.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.integers.IntProgression;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.export.printable.PrintableExporter;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;

import java.util.List;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructurePrintable extends StructureActionSupport {
  private final ForestService myForestService;
  private final StructureStatisticsManager myStatisticsManager;
  private final JiraWebResourceManager myWebResourceManager;

  private String myForestSpec;
  private long myViewId;
  private String myViewSpec;
  private String myExpand;
  private String myClientFilter;
  private PrintableExporter myExporter;
  private ForestSpec mySpec;
  // Resolved once in the constructor as an absolute URL, so the printed page can load the icon.
  private final String myStructureLogoPath;

  public StructurePrintable(StructurePluginHelper helper, ForestService forestService,
    StructureStatisticsManager statisticsManager, JiraWebResourceManager webResourceManager,
    WebResourceUrlProvider urlProvider)
  {
    super(helper);
    myForestService = forestService;
    myStatisticsManager = statisticsManager;
    myWebResourceManager = webResourceManager;
    myStructureLogoPath = urlProvider.getStaticPluginResourceUrl("com.almworks.jira.structure:printable-rc", "structure-icon.png", UrlMode.ABSOLUTE);
  }

  protected String action() throws ResultException {
    requireStructureAccessible();
    final RestForestSpec spec = StructureUtil.fromJson(myForestSpec, RestForestSpec.class);
    // JSON that cannot be turned into a RestForestSpec ends the request with the "inaccessible
    // forest" error.
    if (spec == null)
      throw new ResultException(ERROR, getText("s.error.forest.inaccessible"));
    mySpec = ForestSpec.fromRest(spec);
    myExporter = myHelper.instantiate(PrintableExporter.class);
    // configure must come before prepareExport, and prepareExport before createHtmlColumns; an
    // export failure is shown to the user with the structure error code and message.
    myExporter.configure(myViewId, myViewSpec, mySpec, myExpand, myClientFilter);
    try {
      myExporter.prepareExport();
    } catch (StructureException e) {
      log.info("failed to run Structure export", e);
      throw new ResultException(ERROR, getText("s.printable.error.config", String.valueOf(e.getError().getCode()), e.getLocalizedMessage()));
    }
    myExporter.createHtmlColumns();
    // Only a successful export reaches this point and is counted toward the "activeUser"
    // statistic.
    myStatisticsManager.addUniqueUserCountAsync("activeUser");
    myHelper.requireResource("com.almworks.jira.structure:printable-rc");
    myWebResourceManager.requireResourcesForContext("structure.printable");
    return SUCCESS;
  }

  public List<Integer> getDepths() {
    // Passes the maximum depth plus one to IntProgression.range, so a maximum depth of 2 calls
    // range(3).
    return IntProgression.range(myExporter.getMaximumDepth() + 1).toList();
  }

  @SuppressWarnings("UnusedDeclaration")
  public String getPadding(Integer depth) {
    // The indent grows by 3em per level, with a fixed half-em added: depth 0 gives "0.5em" and
    // depth 2 gives "6.5em".
    return (3 * depth) + ".5em";
  }

  @SuppressWarnings("UnusedDeclaration")
  public long getViewId() {
    return myViewId;
  }

  @SuppressWarnings("UnusedDeclaration")
  public void setViewId(long viewId) {
    this.myViewId = viewId;
  }

  @SuppressWarnings("UnusedDeclaration")
  public String getViewSpec() {
    return myViewSpec;
  }

  @SuppressWarnings("UnusedDeclaration")
  public void setViewSpec(String viewSpec) {
    this.myViewSpec = viewSpec;
  }

  @SuppressWarnings("UnusedDeclaration")
  public void setExpand(String expand) {
    this.myExpand = expand;
  }

  public void setClientFilter(String clientFilter) {
    this.myClientFilter = clientFilter;
  }

  @SuppressWarnings("UnusedDeclaration")
  public String getTitle() {
    // Relies on mySpec, which action() sets, so the title is only meaningful after a successful
    // action.
    return myForestService.getDisplayName(mySpec);
  }

  public void setForestSpec(String forestSpec) {
    this.myForestSpec = forestSpec;
  }

  @SuppressWarnings("UnusedDeclaration")
  public PrintableExporter getExporter() {
    return myExporter;
  }

  @SuppressWarnings("UnusedDeclaration")
  public String getJiraVersion() {
    return CommonUtil.getJiraVersion();
  }

  @Override
  @SuppressWarnings("UnusedDeclaration")
  public JiraWebResourceManager getWebResourceManager() {
    return myWebResourceManager;
  }

  @SuppressWarnings("UnusedDeclaration")
  public String getStructureLogoPath() {
    return myStructureLogoPath;
  }
}
