package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.forest.gfs.manual.Adjustment;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.forest.gfs.manual.RowIdentity;
import com.almworks.jira.structure.maintenance.InvalidParamException;
import com.almworks.jira.structure.maintenance.StructureMaintenanceManager;
import com.almworks.jira.structure.process.ProcessHandleManagerImpl;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.user.util.UserManager;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import static host.RunningHost.*;
import static org.junit.Assert.*;

/** The plug-in's pages, requested over HTTP as a user's browser would. */
public class StructureActionsTest {
  private static final Pattern TOKEN = Pattern.compile("name=\"atl_token\" value=\"(\\w+)\"");
  private static final String DENIED = "Access denied";

  @Test
  public void adminPageSetsProjectScopeAndPermissions() {
    String page = "/secure/admin/StructureAdmin!editProjects.jspa";
    assertTrue(get("/secure/admin/StructureAdmin.jspa", "admin").body().contains("Create structures"));
    assertTrue(get("/secure/admin/StructureAdmin.jspa", "alice").body().contains(DENIED));
    StructureConfiguration config = component(StructureConfiguration.class);
    String set = "/secure/admin/StructureAdmin!setProjects.jspa?allSome=some&projectsList=10000";
    assertTrue(post(set, "admin").body().contains(DENIED));
    assertTrue(config.isEnabledForAllProjects());
    assertEquals(302, post(set + "&atl_token=" + token(page, "admin"), "admin").statusCode());
    assertFalse(config.isEnabledForAllProjects());
    assertEquals("[10000]", config.getPickedProjectIds().toString());
    post("/secure/admin/StructureAdmin!setProjects.jspa?allSome=all&projectsList=&atl_token=" + token(page, "admin"), "admin");
    assertTrue(config.isEnabledForAllProjects());

    String perm = "/secure/admin/StructureAdmin!setAppPermission.jspa?permission=create&permissionMode=some&permissionSubjects="
      + enc("[{\"type\":\"group\",\"groupName\":\"jira-developers\"}]") + "&atl_token="
      + token("/secure/admin/StructureAdmin!editAppPermission.jspa?permission=create", "admin");
    assertEquals(302, post(perm, "admin").statusCode());
    UserManager users = component(UserManager.class);
    try {
      assertTrue(config.isStructureCreationAllowed(users.getUserByName("alice")));
      assertFalse(config.isStructureCreationAllowed(users.getUserByName("carol")));
    } finally {
      config.setAllowedForAnyone(CoreAppPermissions.CREATE_STRUCTURE, true);
    }
  }

  @Test
  public void clearCachesLetsOnlyAdminsClearOthersCaches() {
    String token = token("/secure/ClearStructureCaches.jspa", "alice");
    HttpResponse<String> own = post("/secure/ClearStructureCaches.jspa?confirm=true&action=clearOwnCaches&atl_token=" + token, "alice");
    assertEquals("/jira/secure/StructureBoard.jspa", location(own));
    assertTrue(post("/secure/ClearStructureCaches.jspa?confirm=true&action=clearAllCaches&atl_token=" + token, "alice").body().contains(DENIED));
    assertTrue(post("/secure/ClearStructureCaches.jspa?confirm=true&action=clearOwnCaches", "alice").body().contains(DENIED));
  }

  @Test
  public void deleteAndArchiveStructureAfterConfirmation() {
    long id = createStructure("admin");
    String page = "/secure/DeleteStructure.jspa?id=" + id;
    assertTrue(get(page, "admin").body().contains(nameOf(id)));
    assertTrue(post(page, "admin").body().contains(DENIED));
    assertTrue(post(page + "&atl_token=" + token(page, "admin"), "alice").body().contains("not found"));
    assertEquals(302, post(page + "&atl_token=" + token(page, "admin"), "admin").statusCode());
    assertNull(structure(id));

    long archived = createStructure("admin");
    page = "/secure/StructureArchive.jspa?id=" + archived;
    assertEquals(302, post(page + "&atl_token=" + token(page, "admin"), "admin").statusCode());
    assertTrue(structure(archived).isArchived());
  }

  @Test
  public void backupWritesZipWithStructuresInTheBackground() throws Exception {
    long id = createStructure("admin");
    addIssues("admin", id, "WEB-1", ">WEB-2");
    String file = "actions-test-" + UUID.randomUUID() + ".zip";
    assertTrue(get("/secure/admin/StructureBackup.jspa", "alice").body().contains(DENIED));
    String form = "/secure/admin/StructureBackup.jspa?backupFilename=" + file;
    assertTrue(post(form, "admin").body().contains(DENIED));
    HttpResponse<String> started = post(form + "&atl_token=" + token("/secure/admin/StructureBackup.jspa", "admin"), "admin");
    Matcher m = Pattern.compile("processId=(\\d+)").matcher(location(started));
    assertTrue(location(started), m.find());
    long processId = Long.parseLong(m.group(1));
    ProcessHandleManagerImpl processes = component(ProcessHandleManagerImpl.class);
    for (int i = 0; i < 100 && processes.getInfo(processId).getStatus() != ProcessStatus.FINISHED; i++) Thread.sleep(100);
    String status = get("/secure/StructureProcessStatus.jspa?forAdmin=true&processId=" + processId, "admin").body();
    Matcher result = Pattern.compile("href=\"/jira(/secure/admin/StructureBackup.jspa\\?backupProcessStateId=\\d+)").matcher(status);
    assertTrue(status, result.find());
    File written = new File(component(JiraHome.class).getExportDirectory(), file);
    assertTrue(get(result.group(1), "admin").body().contains(written.getPath()));
    try (ZipFile zip = new ZipFile(written)) {
      String xml = IOUtils.toString(zip.getInputStream(zip.getEntry("structure-backup.xml")), StandardCharsets.UTF_8);
      assertTrue(xml, xml.contains(nameOf(id)) && xml.contains("key=\"WEB-2\""));
    } finally {
      written.delete();
    }
    assertTrue(post(form + "/../../x.zip&atl_token=" + token("/secure/admin/StructureBackup.jspa", "admin"), "admin").body()
      .contains("backupFilename:"));
  }

  @Test
  public void readOnlyPagesRender() {
    assertTrue(get("/secure/StructureBoard.jspa", "bob").body().contains("<h1>Structure</h1>"));
    assertTrue(get("/secure/ViewStructureShortcuts.jspa", "bob").body().contains("<kbd>Enter</kbd>"));
    assertTrue(get("/secure/StructureProcesses.jspa", "bob").body().contains("CALCULATING"));
    assertTrue(get("/secure/StructureProcesses.jspa?structureId=99999", "bob").body().contains("<h1>Error</h1>"));
    assertTrue(get("/secure/admin/StructureAttributeSensitivity.jspa", "admin").body().contains("<h1>Attribute sensitivity"));
    assertTrue(get("/secure/admin/StructureDarkFeatures.jspa", "alice").body().contains(DENIED));
    assertEquals(405, post("/secure/admin/StructureDarkFeatures.jspa", "admin").statusCode());
    String license = get("/secure/admin/StructureLicenseDetails.jspa", "admin").body();
    assertTrue(license, license.contains("No valid license is installed."));
    assertTrue(get("/secure/admin/StructureLicenseDetails.jspa?debug=true", "admin").body().contains("structureboard_licensed: false"));
  }

  @Test
  public void attributeTroubleshootingDownloadsTheDump() {
    assertTrue(get("/secure/admin/StructureAttributeTroubleshooting.jspa", "admin").body().contains("Broken attributes"));
    HttpResponse<String> file = get("/secure/admin/StructureAttributeTroubleshooting.jspa?save=true", "admin");
    assertTrue(file.headers().firstValue("Content-Disposition").orElse("").contains("attribute-statistic-"));
    assertTrue(file.body().contains("Total stat"));
  }

  @Test
  public void bulkChangeHandsTheIssuesToTheHostsBulkEdit() {
    assertTrue(get("/secure/StructureBulkChange.jspa?issues=0+abc", "bob").body().contains("Select at least one issue"));
    assertEquals("/jira/secure/BulkChooseOperation!default.jspa", location(post("/secure/StructureBulkChange.jspa?issues=10000+10001", "bob")));
  }

  @Test
  public void maintenanceRunIsLicenceGated() throws InvalidParamException {
    String page = "/secure/admin/StructureMaintenance.jspa";
    assertTrue(get(page, "admin").body().contains("Run now"));
    assertTrue(get(page, "alice").body().contains(DENIED));
    assertTrue(post(page + "?atl_token=" + token(page, "admin"), "admin").body().contains("not licensed"));
    assertTrue(get(page + "?editScheduledParams=true", "admin").body().contains("not licensed"));
    // behind the gate: what the schedule form saves shows on the page
    StructureMaintenanceManager manager = component(StructureMaintenanceManager.class);
    Map<String, String> form = manager.getFormParams(false);
    form.put("scheduled", "true");
    form.put("scheduledHour", "4");
    form.put("scheduledMinute", "5");
    try {
      assertTrue(manager.applyScheduledParams(form));
      assertTrue(get(page, "admin").body().contains("Daily at 4:05"));
    } finally {
      form.put("scheduledHour", "3");
      form.put("scheduledMinute", "0");
      manager.applyScheduledParams(form);
    }
  }

  @Test
  public void migrationConfigurationsAreCreatedPublishedAndDeleted() {
    String base = "/secure/admin/StructureMigrationConfigurations!";
    String name = "Mig " + UUID.randomUUID();
    String token = token(base + "create.jspa", "admin");
    assertTrue(post(base + "save.jspa?allStructures=true&name=" + enc(name), "admin").body().contains(DENIED));
    assertTrue(location(post(base + "save.jspa?allStructures=true&name=" + enc(name) + "&atl_token=" + token, "admin")).endsWith("!list.jspa"));
    assertTrue(post(base + "save.jspa?allStructures=true&name=" + enc(name) + "&atl_token=" + token, "admin").body().contains("already exists"));
    assertTrue(post(base + "save.jspa?structureIds=1,x&name=Other&atl_token=" + token, "admin").body().contains("structureIds:"));
    Matcher m = Pattern.compile("!view.jspa\\?id=(\\d+)\">" + Pattern.quote(name)).matcher(get(base + "list.jspa", "admin").body());
    assertTrue(m.find());
    String id = "id=" + m.group(1) + "&atl_token=" + token;
    post(base + "publish.jspa?list=true&" + id, "admin");
    assertTrue(get(base + "view.jspa?" + id, "admin").body().contains(">Ready</span>"));
    assertTrue(post(base + "save.jspa?allStructures=true&name=x&" + id, "admin").body().contains("cannot be edited"));
    assertTrue(location(post(base + "draft.jspa?" + id, "admin")).endsWith("!edit.jspa?id=" + m.group(1)));
    assertTrue(location(post(base + "delete.jspa?" + id, "admin")).endsWith("!list.jspa"));
    assertFalse(get(base + "list.jspa", "admin").body().contains(name));
    assertTrue(get(base + "list.jspa", "bob").body().contains(DENIED));
  }

  @Test
  public void printableShowsTheForest() {
    long id = createStructure("admin");
    addIssues("admin", id, "WEB-1", "WEB-2");
    String page = get("/secure/StructurePrintable.jspa?forestSpec=" + enc("{\"structureId\":" + id + "}"), "admin").body();
    assertTrue(page, page.contains(nameOf(id) + "</h1>") && page.contains("One-page checkout form"));
  }

  @Test
  public void projectSettingsSetTheDefaultStructureOfTheProject() {
    long id = createStructure("alice");
    String page = "/secure/StructureProjectSettings.jspa?projectKey=WEB";
    assertTrue(get(page, "alice").body().contains("Web Shop"));
    assertTrue(location(get(page, "bob")).endsWith("/project-config/WEB"));
    assertTrue(post(page + "&sid=0&atl_token=" + token(page, "alice"), "alice").body().contains("sid:"));
    assertEquals(302, post(page + "&sid=" + id + "&atl_token=" + token(page, "alice"), "alice").statusCode());
    assertTrue(get(page, "alice").body().contains("value=\"" + id + "\" selected"));
    post(page + "&sid=-1&atl_token=" + token(page, "alice"), "alice");
  }

  @Test
  public void removeAdjustmentsOfStructure() {
    long id = createStructure("admin");
    String page = "/secure/StructureRemoveAdjustments.jspa?id=" + id;
    assertTrue(get(page, "admin").body().contains("has no manual adjustments"));
    ManualAdjustmentService adjustments = component(ManualAdjustmentService.class);
    RowIdentity zero = RowIdentity.Zero.ZERO;
    adjustments.addAdjustments(id, Collections.singletonList(new Adjustment.Add(new ItemForestBuilderImpl().nextRow(CoreIdentities.issue(10000)).build(), zero, zero, zero)));
    assertTrue(get(page, null).body().contains(DENIED));
    assertTrue(post(page, "admin").body().contains(DENIED));
    // the developers may view the structure but not change its rows
    Structure structure = structure(id);
    asUser("admin", () -> {
      try {
        structure.setPermissions(Collections.singletonList(new PermissionRule.SetLevel(new PermissionSubject.JiraGroup("jira-developers"),
          PermissionLevel.VIEW))).saveChanges();
      } catch (StructureException e) {
        throw new IllegalStateException(e);
      }
    });
    assertTrue(post(page + "&atl_token=" + token(page, "alice"), "alice").body().contains("is not found or not accessible"));
    assertNotNull(adjustments.getAdjustments(id));
    assertEquals(302, post(page + "&atl_token=" + token(page, "admin"), "admin").statusCode());
    assertNull(adjustments.getAdjustments(id));
  }

  private static HttpResponse<String> post(String path, String user) {
    return request("POST", path, user, null);
  }

  private static String token(String page, String user) {
    Matcher m = TOKEN.matcher(get(page, user).body());
    assertTrue(page, m.find());
    return m.group(1);
  }

  private static String location(HttpResponse<String> response) {
    return response.headers().firstValue("Location").orElse("").replaceFirst("^http://[^/]+", "");
  }

  private static String enc(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  /** The structure as admin sees it, null if there is none. */
  private static Structure structure(long id) {
    Structure[] r = new Structure[1];
    asUser("admin", () -> {
      try {
        r[0] = component(StructureManager.class).getStructure(id, PermissionLevel.VIEW);
      } catch (StructureException e) {
        r[0] = null;
      }
    });
    return r[0];
  }

  private static String nameOf(long id) {
    return structure(id).getName();
  }
}
