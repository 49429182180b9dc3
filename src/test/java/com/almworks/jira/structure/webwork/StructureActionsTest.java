/*
 * Requests the plug-in's web pages over HTTP on a running host as different users, then checks the
 * responses and the state they change. The pages cover admin settings, cache clearing, delete,
 * archive and unarchive, resync, backup and restore, copying with clones, maintenance, migration
 * configurations, the printable view, project settings and manual adjustments. State-changing
 * POSTs carry an atl_token that token scrapes from a form page; without a token they answer Access
 * denied. Background work is followed by finished, which reads the process id from the redirect,
 * polls the process manager and returns the status page; result and copied go a step further to
 * the restore result or the copied structure. Settings a test changes are put back in finally so
 * later tests see the defaults.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.backup.BackupOperation;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.forest.gfs.manual.Adjustment;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.forest.gfs.manual.RowIdentity;
import com.almworks.jira.structure.maintenance.InvalidParamException;
import com.almworks.jira.structure.maintenance.StructureMaintenanceManager;
import com.almworks.jira.structure.process.ProcessHandleManagerImpl;
import com.almworks.jira.structure.structure.AOBasedStructureManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.util.UserManager;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
  /**
   * Matches the hidden form field that carries the token; group 1 is its value.
   */
  private static final Pattern TOKEN = Pattern.compile("name=\"atl_token\" value=\"(\\w+)\"");
  /**
   * Text of the refusal page, shown for a user without the right or a request without a valid
   * token.
   */
  private static final String DENIED = "Access denied";

  @Test
  public void adminPageSetsProjectScopeAndPermissions() {
    // Form page whose token lets the setProjects request through.
    String page = "/secure/admin/StructureAdmin!editProjects.jspa";
    assertTrue(get("/secure/admin/StructureAdmin.jspa", "admin").body().contains("Create structures"));
    assertTrue(get("/secure/admin/StructureAdmin.jspa", "alice").body().contains(DENIED));
    StructureConfiguration config = component(StructureConfiguration.class);
    // Limits the plug-in to project 10000 alone.
    String set = "/secure/admin/StructureAdmin!setProjects.jspa?allSome=some&projectsList=10000";
    assertTrue(post(set, "admin").body().contains(DENIED));
    // The refused POST changed nothing.
    assertTrue(config.isEnabledForAllProjects());
    // A 302 means the setting was saved and the browser is sent on.
    assertEquals(302, post(set + "&atl_token=" + token(page, "admin"), "admin").statusCode());
    assertFalse(config.isEnabledForAllProjects());
    assertEquals("[10000]", config.getPickedProjectIds().toString());
    assertTrue(get("/secure/admin/StructureAdmin.jspa", "admin").body().contains("<p>Web Shop (WEB)  <a"));
    String form = get(page, "admin").body();
    assertTrue(form, form.contains("value=\"some\" checked") && form.contains("name=\"projectsList\" value=\"10000\""));
    // Restores all projects with allSome=all and an empty list.
    post("/secure/admin/StructureAdmin!setProjects.jspa?allSome=all&projectsList=&atl_token=" + token(page, "admin"), "admin");
    assertTrue(config.isEnabledForAllProjects());

    // Limits the create permission to jira-developers; the subjects go as URL-encoded JSON.
    String perm = "/secure/admin/StructureAdmin!setAppPermission.jspa?permission=create&permissionMode=some&permissionSubjects="
      + enc("[{\"type\":\"group\",\"groupName\":\"jira-developers\"}]") + "&atl_token="
      + token("/secure/admin/StructureAdmin!editAppPermission.jspa?permission=create", "admin");
    assertEquals(302, post(perm, "admin").statusCode());
    // The form shows the saved subjects HTML-escaped in its textarea.
    assertTrue(get("/secure/admin/StructureAdmin!editAppPermission.jspa?permission=create", "admin").body()
      .contains("value=\"some\" checked> These subjects (none: Nobody)</label></p>\n<p><textarea name=\"permissionSubjects\" rows=\"4\" cols=\"60\">[{&quot;type&quot;:&quot;group&quot;,&quot;groupName&quot;:&quot;jira-developers&quot;}]</textarea>"));
    UserManager users = component(UserManager.class);
    try {
      // alice may create and carol may not, so alice is taken to be in jira-developers and carol
      // not.
      assertTrue(config.isStructureCreationAllowed(users.getUserByName("alice")));
      assertFalse(config.isStructureCreationAllowed(users.getUserByName("carol")));
    } finally {
      // Restores creation for anyone so later tests can create structures.
      config.setAllowedForAnyone(CoreAppPermissions.CREATE_STRUCTURE, true);
    }
  }

  @Test
  public void clearCachesLetsOnlyAdminsClearOthersCaches() {
    // One token of alice's is used for both actions below.
    String token = token("/secure/ClearStructureCaches.jspa", "alice");
    HttpResponse<String> own = post("/secure/ClearStructureCaches.jspa?confirm=true&action=clearOwnCaches&atl_token=" + token, "alice");
    // Clearing one's own caches needs no admin right and lands on the board.
    assertEquals("/jira/secure/StructureBoard.jspa", location(own));
    // clearAllCaches is refused to a non-admin even with a token.
    assertTrue(post("/secure/ClearStructureCaches.jspa?confirm=true&action=clearAllCaches&atl_token=" + token, "alice").body().contains(DENIED));
    assertTrue(post("/secure/ClearStructureCaches.jspa?confirm=true&action=clearOwnCaches", "alice").body().contains(DENIED));
  }

  @Test
  public void deleteAndArchiveStructureAfterConfirmation() {
    long id = createStructure("admin");
    String page = "/secure/DeleteStructure.jspa?id=" + id;
    // The confirmation page names the structure.
    assertTrue(get(page, "admin").body().contains(nameOf(id)));
    assertTrue(post(page, "admin").body().contains(DENIED));
    // alice cannot see admin's structure, so she gets not found instead of a deletion.
    assertTrue(post(page + "&atl_token=" + token(page, "admin"), "alice").body().contains("not found"));
    // admin's confirmed delete redirects to the list of all structures, and the structure is gone.
    assertEquals("/jira/secure/ManageStructure.jspa?view=all", location(post(page + "&atl_token=" + token(page, "admin"), "admin")));
    assertNull(structure(id));

    long archived = createStructure("admin");
    page = "/secure/StructureArchive.jspa?id=" + archived;
    // both land on the manage page, which lists the user's structures
    String manage = location(post(page + "&atl_token=" + token(page, "admin"), "admin"));
    assertEquals("/jira/secure/ManageStructure.jspa?view=all", manage);
    assertTrue(structure(archived).isArchived());
    // The location starts with the /jira context, which get does not take, so it is cut off.
    String list = get(manage.substring("/jira".length()), "admin").body();
    // The owner's list marks an archived structure and links to its unarchive page.
    assertTrue(list, list.contains(nameOf(archived) + "</a> (#" + archived + ") <b>archived</b>")
      && list.contains("StructureUnarchive.jspa?id=" + archived));
    // bob has no rule on it, so his manage page leaves it out.
    assertFalse(get("/secure/ManageStructure.jspa", "bob").body().contains(nameOf(archived)));
  }

  @Test
  public void unarchiveNeedsTheStructuresAdminLevel() {
    long id = createStructure("admin");
    // bob can view the structure, and it is archived, so there is something to undo.
    shareWithBob(id, true);
    String page = "/secure/StructureUnarchive.jspa?id=" + id;
    assertTrue(post(page, "admin").body().contains(DENIED));
    // VIEW is not enough: bob gets not found or not accessible, and the structure stays archived.
    assertTrue(post(page + "&atl_token=" + token(page, "bob"), "bob").body().contains("not found or not accessible"));
    assertTrue(structure(id).isArchived());
    assertEquals("/jira/secure/ManageStructure.jspa?view=all", location(post(page + "&atl_token=" + token(page, "admin"), "admin")));
    assertFalse(structure(id).isArchived());
  }

  @Test
  public void resyncOnceRunsTheFilterSynchronizerOnTheStructure() throws Exception {
    long id = createStructure("admin");
    // bob gets VIEW only.
    shareWithBob(id, false);
    String form = "/secure/StructureImport.jspa?id=" + id + "&synctype=com.almworks.jira.structure:sync-filter";
    // The import form shows the filter synchronizer's own jql field.
    assertTrue(get(form, "admin").body().contains("name=\"jql\""));
    // A null user makes the request anonymous.
    assertTrue(get(form, null).body().contains(DENIED));
    // The export direction, requested by bob, fails with a resync error.
    String export = form.replace("Import", "Export") + "&jql=key%3DWEB-3&atl_token=" + token(form, "bob");
    assertTrue(post(export, "bob").body().contains("Cannot resync the structure (export)"));
    // admin's import redirects to a process page; the process id comes from that location.
    Matcher m = Pattern.compile("processId=(\\d+)").matcher(location(post(form + "&jql=key%3DWEB-3&atl_token=" + token(form, "admin"), "admin")));
    assertTrue(m.find());
    ProcessHandleManagerImpl processes = component(ProcessHandleManagerImpl.class);
    // Polls up to 100 times at 100 ms for FINISHED; the asserts below fail if the process takes
    // longer.
    for (int i = 0; i < 100 && processes.getInfo(Long.parseLong(m.group(1))).getStatus() != ProcessStatus.FINISHED; i++) Thread.sleep(100);
    String status = get("/secure/StructureProcessStatus.jspa?processId=" + m.group(1), "admin").body();
    assertTrue(status, status.contains("Finished") && status.contains("href=\"ManageStructure.jspa\""));
    // The forest spec goes to the printable page as URL-encoded JSON.
    String printable = get("/secure/StructurePrintable.jspa?forestSpec=" + enc("{\"structureId\":" + id + "}"), "admin").body();
    assertTrue(printable, printable.contains("Save cards for later"));
  }

  @Test
  public void backupWritesZipWithStructuresInTheBackground() throws Exception {
    long id = createStructure("admin");
    addIssues("admin", id, "WEB-1", ">WEB-2");
    // A random file name keeps runs apart in the export directory.
    String file = "actions-test-" + UUID.randomUUID() + ".zip";
    assertTrue(get("/secure/admin/StructureBackup.jspa", "alice").body().contains(DENIED));
    String form = "/secure/admin/StructureBackup.jspa?backupFilename=" + file;
    assertTrue(post(form, "admin").body().contains(DENIED));
    // finished waits for the backup process and returns its status page.
    String status = finished(post(form + "&atl_token=" + token("/secure/admin/StructureBackup.jspa", "admin"), "admin"), "admin");
    // Group 1 is the path of the backup state page, without /jira.
    Matcher result = Pattern.compile("href=\"/jira(/secure/admin/StructureBackup.jspa\\?backupProcessStateId=\\d+)").matcher(status);
    assertTrue(status, result.find());
    File written = new File(component(JiraHome.class).getExportDirectory(), file);
    // That page shows the full path of the zip in the host's export directory.
    assertTrue(get(result.group(1), "admin").body().contains(written.getPath()));
    try (ZipFile zip = new ZipFile(written)) {
      // The archive holds structure-backup.xml with the structure's name and its issues by key.
      String xml = IOUtils.toString(zip.getInputStream(zip.getEntry("structure-backup.xml")), StandardCharsets.UTF_8);
      assertTrue(xml, xml.contains(nameOf(id)) && xml.contains("key=\"WEB-2\""));
    } finally {
      // Deleted whatever the asserts found.
      written.delete();
    }
    // A file name that climbs out of the export directory is rejected with an error on
    // backupFilename.
    assertTrue(post(form + "/../../x.zip&atl_token=" + token("/secure/admin/StructureBackup.jspa", "admin"), "admin").body()
      .contains("backupFilename:"));
  }

  @Test
  public void restoreOf2xBackupAndPreviewOfBackupRunInTheBackground() throws Exception {
    String page = "/secure/admin/StructureRestore.jspa";
    // The 2.x backup resource is copied into the export directory, and the restore page is given
    // only its name.
    File file = new File(component(JiraHome.class).getExportDirectory(), "restore-test-" + UUID.randomUUID() + ".xml");
    Files.copy(getClass().getResourceAsStream("/backup-2x.xml"), file.toPath());
    // A zip backup of this version is set up here, but written only by backup() further down; its
    // final file then feeds the preview.
    BackupOperation backup = component(StructureBackupManager.class).backup().setFile(new File(file.getPath() + ".zip")).setUseZip(true);
    try {
      assertTrue(get(page, "alice").body().contains(DENIED));
      // alice is refused even with a token.
      assertTrue(post(page + "?backupFilename=" + file.getName() + "&atl_token=" + token("/secure/ClearStructureCaches.jspa", "alice"), "alice")
        .body().contains(DENIED));
      // result waits for the restore and opens its result page.
      String restored = result(post(page + "?backupFilename=" + file.getName() + "&atl_token=" + token(page, "admin"), "admin"));
      // Restored structures keep the ids 9001 and 9002 from the file, and one issue of 9001 does
      // not exist on this host.
      assertTrue(restored, restored.contains("Checkout (2.x)</a> (#9001)") && restored.contains("Structure #9001: 1 issues are not found"));
      assertEquals("Operations (2.x)", component(AOBasedStructureManager.class).getStructureBeanOrNull(9002L).getName());
      // the migration preview reads backups of this version, and the 2.x one not
      backup.backup();
      String preview = result(post(page + "?preview=true&backupFilename=" + backup.getFinalFile().getName() + "&atl_token=" + token(page, "admin"), "admin"));
      assertTrue(preview, preview.contains("<tr><td>Checkout (2.x) (#9001)</td><td> (not found)</td>"));
      assertTrue(result(post(page + "?preview=true&backupFilename=" + file.getName() + "&atl_token=" + token(page, "admin"), "admin"))
        .contains("unsupported backup file version 2.3"));
    } finally {
      // Both files are removed even when an assert fails; File.delete only returns false for a
      // file that was never written.
      file.delete();
      backup.getFinalFile().delete();
    }
  }

  @Test
  public void copyStructureWithAndWithoutClonesInTheBackground() {
    // alice owns the source, and bob has no rule on it, so he gets not found.
    long id = createStructure("alice");
    addIssues("alice", id, "OPS-3", "WEB-6");
    String page = "/secure/CopyStructure.jspa?id=" + id;
    assertTrue(get(page, "bob").body().contains("not found"));
    assertTrue(get("/secure/CopyStructure.jspa?id=987654", "alice").body().contains("Structure #987654 is not found"));
    assertTrue(post(page + "&name=x", "alice").body().contains(DENIED));
    // a copy is a new structure, which only those allowed to create structures may make
    StructureConfiguration config = component(StructureConfiguration.class);
    // Nobody may create structures, so the copy is refused with its own message.
    config.setAllowedForAnyone(CoreAppPermissions.CREATE_STRUCTURE, false);
    config.setPermissionSubjects(CoreAppPermissions.CREATE_STRUCTURE, null);
    try {
      assertTrue(post(page + "&name=x&atl_token=" + token("/secure/ClearStructureCaches.jspa", "alice"), "alice").body()
        .contains("You are not allowed to create structures."));
    } finally {
      config.setAllowedForAnyone(CoreAppPermissions.CREATE_STRUCTURE, true);
    }
    // A plain copy keeps the same issues; copied prints each key and summary, leaving out OPS-3's
    // summary.
    String copy = finished(post(page + "&name=Plain&atl_token=" + token(page, "alice"), "alice"), "alice");
    assertEquals("Plain OPS-3 WEB-6 Remove the old cart page", copied(copy));
    copy = finished(post(page + "&name=Cloned&cloneIssues=true&targetProjectId=10001&summaryPrefix=CLONE&atl_token=" + token(page, "alice"),
      "alice"), "alice");
    // each clone has a key of its own
    Matcher clones = Pattern.compile("Cloned (OPS-\\d+) CLONE Renew the certificates (OPS-\\d+) CLONE Remove the old cart page").matcher(copied(copy));
    // Both clones get OPS keys, from targetProjectId 10001, and summaries prefixed with CLONE;
    // each key differs from the other and from OPS-3.
    assertTrue(copy, clones.matches() && !clones.group(1).equals(clones.group(2)) && !clones.group(1).equals("OPS-3"));
    // Project 99999 cannot take issues, so the copy stops with a warning that offers no way to go
    // on, unlike the comments case below.
    copy = finished(post(page + "&cloneIssues=true&targetProjectId=99999&atl_token=" + token(page, "alice"), "alice"), "alice");
    assertTrue(copy, copy.contains("The copy stopped for your attention: You cannot create issues in the chosen project.")
      && !copy.contains("Go on"));
    // a copy that stopped with a warning goes on when the user who started it asks, once
    long shared = as("alice", () -> component(AOBasedStructureManager.class).createStructure(
      structureBean(new PermissionRule.SetLevel(new PermissionSubject.JiraGroup("jira-developers"), PermissionLevel.VIEW)))).getId();
    addIssues("alice", shared, "WEB-6");
    page = "/secure/CopyStructure.jspa?id=" + shared;
    String stopped = finished(post(page + "&name=Commented&cloneIssues=true&targetProjectId=10001&cloneComments=true&atl_token="
      + token(page, "alice"), "alice"), "alice");
    // The stopped copy's page links to a resume page that carries the copy's process id.
    Matcher resume = Pattern.compile("href=\"(CopyStructure.jspa\\?id=\\d+&processId=\\d+)\">Go on with the copy").matcher(stopped);
    assertTrue(stopped, stopped.contains("you cannot comment in the target project") && resume.find());
    String resumePage = "/secure/" + resume.group(1);
    // bob did not start the copy and sees no stopped copy.
    assertTrue(get(resumePage, "bob").body().contains("There is no stopped copy"));
    String resumed = copied(finished(post(resumePage + "&atl_token=" + token(resumePage, "alice"), "alice"), "alice"));
    // The resumed copy completes with a cloned OPS issue first.
    assertTrue(resumed, resumed.startsWith("Commented OPS-"));
    // Once used, the resume page finds no stopped copy, so a copy can be resumed only once.
    assertTrue(get(resumePage, "alice").body().contains("There is no stopped copy"));
  }

  /** The name of the copy that the page of the finished copy process leads to, with the keys and summaries of its issues. */
  private static String copied(String status) {
    // The status page links to the new structure on the board; group 1 is its id.
    Matcher m = Pattern.compile("StructureBoard.jspa\\?s=(\\d+)").matcher(status);
    assertTrue(status, m.find());
    StringBuilder r = new StringBuilder();
    asUser("alice", () -> {
      try {
        // Read as alice at ADMIN level.
        Structure copy = component(StructureManager.class).getStructure(Long.parseLong(m.group(1)), PermissionLevel.ADMIN);
        r.append(copy.getName());
        Forest forest = component(ForestService.class).getForestSource(ForestSpec.structure(copy.getId())).getLatest().getForest();
        for (int i = 0; i < forest.size(); i++) {
          Issue issue = component(IssueManager.class).getIssueObject(component(RowManager.class).getRow(forest.getRow(i)).getItemId().getLongId());
          // OPS-3's summary is left out; the other issues show key and summary.
          r.append(' ').append(issue.getKey()).append(issue.getKey().equals("OPS-3") ? "" : " " + issue.getSummary());
        }
      } catch (StructureException e) {
        throw new IllegalStateException(e);
      }
    });
    return r.toString();
  }

  /** The page of the result that the page of the finished process leads to. */
  private static String result(HttpResponse<String> started) {
    // Restore processes link to a result page under /secure/admin/.
    Matcher m = Pattern.compile("href=\"(StructureRestore.jspa\\?restoreProcessStateId=\\d+)").matcher(finished(started, "admin"));
    assertTrue(m.find());
    return get("/secure/admin/" + m.group(1), "admin").body();
  }

  /** The page of the process that the request started and that has finished since. */
  private static String finished(HttpResponse<String> started, String user) {
    // The start request redirects to a location that carries processId.
    Matcher m = Pattern.compile("processId=(\\d+)").matcher(location(started));
    assertTrue(location(started), m.find());
    long processId = Long.parseLong(m.group(1));
    ProcessHandleManagerImpl processes = component(ProcessHandleManagerImpl.class);
    try {
      // Waits up to about 10 s; the status page is read whatever state the process is in then.
      for (int i = 0; i < 100 && processes.getInfo(processId).getStatus() != ProcessStatus.FINISHED; i++) Thread.sleep(100);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
    return get("/secure/StructureProcessStatus.jspa?forAdmin=true&processId=" + processId, user).body();
  }

  @Test
  public void readOnlyPagesRender() {
    assertTrue(get("/secure/StructureBoard.jspa", "bob").body().contains("<h1>Structure</h1>"));
    assertTrue(get("/secure/ViewStructureShortcuts.jspa", "bob").body().contains("<kbd>Enter</kbd>"));
    assertTrue(get("/secure/StructureProcesses.jspa", "bob").body().contains("<li>Calculation failed</li>"));
    // An unknown structure id gives an error page.
    assertTrue(get("/secure/StructureProcesses.jspa?structureId=99999", "bob").body().contains("<h1>Error</h1>"));
    assertTrue(get("/secure/admin/StructureAttributeSensitivity.jspa", "admin").body().contains("<h1>Attribute sensitivity"));
    assertTrue(get("/secure/admin/StructureDarkFeatures.jspa", "alice").body().contains(DENIED));
    // The dark features page refuses POST with 405.
    assertEquals(405, post("/secure/admin/StructureDarkFeatures.jspa", "admin").statusCode());
    String license = get("/secure/admin/StructureLicenseDetails.jspa", "admin").body();
    // This host runs without a license.
    assertTrue(license, license.contains("No valid license is installed.") && license.contains("Release date: 2026-08-01"));
    String debug = get("/secure/admin/StructureLicenseDetails.jspa?debug=true", "admin").body();
    // The debug view lists license state; the last validation time must start with a non-zero
    // digit, so a validation has run.
    assertTrue(debug, debug.contains("structureboard_licensed: false") && debug.contains("VLM.myEffectiveLicenseValid: false")
      && debug.contains("VLM.myReleaseDate: 2026-08-01") && debug.matches("(?s).*VLM.myLastValidationTimeMillis: [1-9].*"));
  }

  /** The pages' scripts read and change the settings through these resources. */
  @Test
  public void darkFeaturesAndAttributeSensitivityPagesUseTheirResources() {
    for (String page : new String[] {"StructureDarkFeatures", "StructureAttributeSensitivity"}) {
      // Each page's script holds its REST URL in "var url"; group 1 is that path without /jira.
      Matcher url = Pattern.compile("var url = \"/jira(/rest/[^\"]+)\"").matcher(get("/secure/admin/" + page + ".jspa", "admin").body());
      assertTrue(page, url.find());
      // The dark features resource answers with a JSON array, the sensitivity resource with an
      // object whose first key is sensitivityMode.
      assertTrue(page, get(url.group(1), "admin").body().startsWith(page.contains("Dark") ? "[" : "{\"sensitivityMode\":"));
    }
  }

  @Test
  public void attributeTroubleshootingDownloadsTheDump() {
    assertTrue(get("/secure/admin/StructureAttributeTroubleshooting.jspa", "admin").body().contains("Broken attributes"));
    // save=true turns the page into a download named attribute-statistic-...
    HttpResponse<String> file = get("/secure/admin/StructureAttributeTroubleshooting.jspa?save=true", "admin");
    assertTrue(file.headers().firstValue("Content-Disposition").orElse("").contains("attribute-statistic-"));
    assertTrue(file.body().contains("Total stat"));
  }

  @Test
  public void bulkChangeHandsTheIssuesToTheHostsBulkEdit() throws Exception {
    // 0 and abc name no issue, so the page asks for at least one.
    assertTrue(get("/secure/StructureBulkChange.jspa?issues=0+abc", "bob").body().contains("Select at least one issue"));
    HttpResponse<String> change = post("/secure/StructureBulkChange.jspa?issues=10000+10001", "bob");
    // The issues are handed to the host's bulk edit by redirect.
    assertEquals("/jira/secure/BulkChooseOperation!default.jspa", location(change));
    // the host's page, in the same session, lists the chosen issues
    String page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(change.headers().firstValue("Location").orElseThrow()))
      .header("Cookie", change.headers().firstValue("Set-Cookie").orElse("").split(";")[0]).build(), HttpResponse.BodyHandlers.ofString()).body();
    // 10000 and 10001 are expected to be WEB-1 and WEB-2.
    assertTrue(page, page.contains("WEB-1") && page.contains("WEB-2") && !page.contains("WEB-3"));
  }

  @Test
  public void maintenanceRunIsLicenceGated() throws InvalidParamException {
    String page = "/secure/admin/StructureMaintenance.jspa";
    assertTrue(get(page, "admin").body().contains("Run now"));
    assertTrue(get(page, "alice").body().contains(DENIED));
    // Running now and editing the schedule both answer not licensed on this host.
    assertTrue(post(page + "?atl_token=" + token(page, "admin"), "admin").body().contains("not licensed"));
    assertTrue(get(page + "?editScheduledParams=true", "admin").body().contains("not licensed"));
    // behind the gate: what the schedule form saves shows on the page
    StructureMaintenanceManager manager = component(StructureMaintenanceManager.class);
    // The manager is called directly to get past the licence gate.
    Map<String, String> form = manager.getFormParams(false);
    form.put("scheduled", "true");
    form.put("scheduledHour", "4");
    form.put("scheduledMinute", "5");
    try {
      assertTrue(manager.applyScheduledParams(form));
      // Hour 4 and minute 5 show as 4:05.
      assertTrue(get(page, "admin").body().contains("Daily at 4:05"));
    } finally {
      // Puts the time back to 3:00.
      form.put("scheduledHour", "3");
      form.put("scheduledMinute", "0");
      manager.applyScheduledParams(form);
    }
  }

  @Test
  public void migrationConfigurationsAreCreatedPublishedAndDeleted() {
    String base = "/secure/admin/StructureMigrationConfigurations!";
    // A random name, since a second save of the same name is refused below.
    String name = "Mig " + UUID.randomUUID();
    String token = token(base + "create.jspa", "admin");
    assertTrue(post(base + "save.jspa?allStructures=true&name=" + enc(name), "admin").body().contains(DENIED));
    // The first save redirects to the list.
    assertTrue(location(post(base + "save.jspa?allStructures=true&name=" + enc(name) + "&atl_token=" + token, "admin")).endsWith("!list.jspa"));
    assertTrue(post(base + "save.jspa?allStructures=true&name=" + enc(name) + "&atl_token=" + token, "admin").body().contains("already exists"));
    // A non-numeric entry in structureIds is a field error.
    assertTrue(post(base + "save.jspa?structureIds=1,x&name=Other&atl_token=" + token, "admin").body().contains("structureIds:"));
    // Finds the new configuration's id in the list by its link text.
    Matcher m = Pattern.compile("!view.jspa\\?id=(\\d+)\">" + Pattern.quote(name)).matcher(get(base + "list.jspa", "admin").body());
    assertTrue(m.find());
    // admin's token is reused for every request below.
    String id = "id=" + m.group(1) + "&atl_token=" + token;
    post(base + "publish.jspa?list=true&" + id, "admin");
    // Publishing shows it as Ready, and saving a published configuration is refused.
    assertTrue(get(base + "view.jspa?" + id, "admin").body().contains(">Ready</span>"));
    assertTrue(post(base + "save.jspa?allStructures=true&name=x&" + id, "admin").body().contains("cannot be edited"));
    // draft redirects to the configuration's edit page.
    assertTrue(location(post(base + "draft.jspa?" + id, "admin")).endsWith("!edit.jspa?id=" + m.group(1)));
    assertTrue(location(post(base + "delete.jspa?" + id, "admin")).endsWith("!list.jspa"));
    assertFalse(get(base + "list.jspa", "admin").body().contains(name));
    // bob is refused the list.
    assertTrue(get(base + "list.jspa", "bob").body().contains(DENIED));
  }

  @Test
  public void printableShowsTheForest() {
    long id = createStructure("admin");
    addIssues("admin", id, "WEB-1", "WEB-2");
    String page = get("/secure/StructurePrintable.jspa?forestSpec=" + enc("{\"structureId\":" + id + "}")
      + "&viewSpec=" + enc("{\"columns\":[{\"key\":\"main\"},{\"key\":\"field\",\"params\":{\"field\":\"assignee\"}}]}"), "admin").body();
    // The assignee shows as a link to bob's profile with an image.
    assertTrue(page, page.contains(nameOf(id) + "</h1>") && page.contains("One-page checkout form")
      && page.matches("(?s).*href=\"http://[^/]+/jira/secure/ViewProfile.jspa\\?name=bob\"><img [^>]+>Bob Baker</a>.*"));
  }

  @Test
  public void projectSettingsSetTheDefaultStructureOfTheProject() {
    long id = createStructure("alice");
    String page = "/secure/StructureProjectSettings.jspa?projectKey=WEB";
    assertTrue(get(page, "alice").body().contains("Web Shop"));
    // bob is redirected to the host's project configuration page for WEB.
    assertTrue(location(get(page, "bob")).endsWith("/project-config/WEB"));
    // sid=0 is a field error.
    assertTrue(post(page + "&sid=0&atl_token=" + token(page, "alice"), "alice").body().contains("sid:"));
    // An id of a structure alice owns is saved and then shows as selected.
    assertEquals(302, post(page + "&sid=" + id + "&atl_token=" + token(page, "alice"), "alice").statusCode());
    assertTrue(get(page, "alice").body().contains("value=\"" + id + "\" selected"));
    post(page + "&sid=-1&atl_token=" + token(page, "alice"), "alice");
  }

  @Test
  public void removeAdjustmentsOfStructure() {
    long id = createStructure("admin");
    String page = "/secure/StructureRemoveAdjustments.jspa?id=" + id;
    // A new structure has no adjustments.
    assertTrue(get(page, "admin").body().contains("has no manual adjustments"));
    ManualAdjustmentService adjustments = component(ManualAdjustmentService.class);
    RowIdentity zero = RowIdentity.Zero.ZERO;
    // A single adjustment that adds an issue-10000 row.
    adjustments.addAdjustments(id, Collections.singletonList(new Adjustment.Add(new ItemForestBuilderImpl().nextRow(CoreIdentities.issue(10000)).build(), zero, zero, zero)));
    // An anonymous GET is refused.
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
    // alice gets not found or not accessible, and the adjustments stay.
    assertTrue(post(page + "&atl_token=" + token(page, "alice"), "alice").body().contains("is not found or not accessible"));
    assertNotNull(adjustments.getAdjustments(id));
    // admin's post removes them, after which getAdjustments gives null.
    assertEquals(302, post(page + "&atl_token=" + token(page, "admin"), "admin").statusCode());
    assertNull(adjustments.getAdjustments(id));
  }

  private static HttpResponse<String> post(String path, String user) {
    // All parameters travel in the query string; no body is passed.
    return request("POST", path, user, null);
  }

  private static String token(String page, String user) {
    // GETs the page as the user and scrapes its token; the test fails if the page has none.
    Matcher m = TOKEN.matcher(get(page, user).body());
    assertTrue(page, m.find());
    return m.group(1);
  }

  private static String location(HttpResponse<String> response) {
    // Strips scheme and host, leaving for example /jira/secure/X; the result is empty when there
    // is no Location.
    return response.headers().firstValue("Location").orElse("").replaceFirst("^http://[^/]+", "");
  }

  private static String enc(String value) {
    // UTF-8 form encoding, which turns spaces into '+'.
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  /** The structure as admin sees it, null if there is none. */
  private static Structure structure(long id) {
    // The one-element array lets the lambda set the result.
    Structure[] r = new Structure[1];
    asUser("admin", () -> {
      try {
        r[0] = component(StructureManager.class).getStructure(id, PermissionLevel.VIEW);
      } catch (StructureException e) {
        // Any refusal gives null, which tests use to see that a structure is deleted.
        r[0] = null;
      }
    });
    return r[0];
  }

  /** Lets bob see the structure that admin owns, and archives it or not. */
  private static void shareWithBob(long id, boolean archived) {
    asUser("admin", () -> {
      try {
        // bob at VIEW becomes the permission rule set on the structure.
        component(StructureManager.class).getStructure(id, PermissionLevel.ADMIN).setArchived(archived).setPermissions(
          Collections.singletonList(new PermissionRule.SetLevel(new PermissionSubject.JiraUser("bob"), PermissionLevel.VIEW))).saveChanges();
      } catch (StructureException e) {
        throw new IllegalStateException(e);
      }
    });
  }

  private static String nameOf(long id) {
    // Throws NullPointerException when admin cannot see the structure.
    return structure(id).getName();
  }
}
