/*
 * Integration tests of backups. The first writes a zipped backup with history for an archived
 * structure that has permission rules, a manual adjustment and issues from two projects, then
 * checks that the migrate preview reads back the structure's facts and that the 2.x restore reader
 * refuses the 3.0 file. The second writes a version 2.3 XML file by hand and restores it. It then
 * checks the structure, its forest with an unknown issue kept and reported, the favorites, the
 * forest version and where new structure ids begin.
 */
package com.almworks.jira.structure.backup;

import com.almworks.jira.structure.api.backup.BackupOperation;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.db.FavoriteStructuresAO;
import com.almworks.jira.structure.db.ForestAO;
import com.almworks.jira.structure.forest.gfs.manual.Adjustment;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.forest.gfs.manual.RowIdentity;
import com.almworks.jira.structure.structure.AOBasedStructureManager;
import com.almworks.jira.structure.structure.ImmutableStructureBean;
import com.almworks.structure.commons.db.AOHelper;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;

import static host.RunningHost.*;
import static org.junit.Assert.*;

/** Backups as the plug-in writes them, read back by the readers and taken in by the restore operation. */
public class BackupRoundTripTest {
  private final AOBasedStructureManager myManager = component(AOBasedStructureManager.class);
  private final AOHelper myAO = component(AOHelper.class);

  @Test
  public void backupIsReadBackWithOwnerRulesForestAdjustmentsAndHistory() throws Exception {
    long id = createStructure("alice");
    // OPS-1 has no ">" and so stays a top row; the preview later counts these 3 issues and lists
    // projects in order of appearance.
    addIssues("alice", id, "WEB-1", ">WEB-2", "OPS-1");
    asUser("alice", () -> {
      try {
        // A group rule and a project role rule are both set, so the preview's
        // isPermissionsResolved covers both kinds of subject.
        myManager.getStructure(id, PermissionLevel.ADMIN).setPermissions(Arrays.asList(
          new PermissionRule.SetLevel(new PermissionSubject.JiraGroup("jira-developers"), PermissionLevel.EDIT),
          new PermissionRule.SetLevel(new PermissionSubject.ProjectRole(10000, 10001), PermissionLevel.VIEW))).setArchived(true).saveChanges();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // The adjustment adds issue 10002 at ZERO identities; the test only checks that the preview
    // reports manual adjustments.
    RowIdentity zero = RowIdentity.Zero.ZERO;
    component(ManualAdjustmentService.class).addAdjustments(id, Collections.singletonList(
      new Adjustment.Add(new ItemForestBuilderImpl().nextRow(CoreIdentities.issue(10002)).build(), zero, zero, zero)));
    // Zip and history are both enabled, so the preview can report hasHistory.
    BackupOperation backup = component(StructureBackupManager.class).backup().setFile(Files.createTempFile("backup-test", "").toFile())
      .setUseZip(true).setBackupHistory(true);
    backup.backup();
    // The file actually written is taken from the operation rather than the temp file passed in,
    // and that file is what gets read back and deleted.
    File file = backup.getFinalFile();
    try {
      MigratePreviewOperation preview = host().create(MigratePreviewOperation.class).setFile(file);
      preview.readAndCheck();
      // The backup holds every structure on the instance, so the test's own structure is picked
      // out by id.
      MigratePreview p = preview.getPreviews(Collator.getInstance()).stream().filter(x -> x.getId() == id).findFirst().orElseThrow();
      assertEquals(myManager.getStructureBeanOrNull(id).getName(), p.getName());
      assertTrue(p.isArchived() && p.isOwnerResolved() && p.isPermissionsResolved() && p.hasManualAdjustments() && p.hasHistory());
      assertEquals("alice", p.getOwnerKey());
      assertEquals(3, p.getItemCount());
      assertEquals("[WEB, OPS]", p.getProjectKeys().toString());

      // the restore operation takes backups of the 2.x format only
      try {
        // The file just written is version 3.0, so the 2.x reader's check must throw an
        // IOException naming that version.
        host().create(RestoreOperationImpl2x.class).createXMLReader(file).checkBackupFile();
        fail();
      } catch (IOException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("unsupported backup file version 3.0"));
      }
    } finally {
      file.delete();
    }
  }

  @Test
  public void restoreTakesOldBackupIntoFreshStructure() throws Exception {
    // Adding 1000 to a freshly created id gives an id that no structure uses, above the current
    // ones.
    long id = createStructure("admin") + 1000;
    File file = Files.createTempFile("backup-2x", ".xml").toFile();
    // The XML has WEB-1 holding issue 10001, an issue 77777 that this instance lacks, favorites
    // for alice and for an unknown user, and one history entry at version 4.
    Files.write(file.toPath(), ("<structure-backup version='2.3'><structures><structure id='" + id + "'><name>Old</name>"
      + "<forest><issue id='10000'><key>WEB-1</key><issue id='10001'/></issue><issue id='77777'><key>GONE-1</key></issue></forest>"
      + "</structure></structures>"
      + "<favorites><favorite user='alice'>" + id + "</favorite><favorite user='nobody'>" + id + "</favorite></favorites>"
      + "<histories><history structure='" + id + "'><entry version='4'><timestamp>1700000000000</timestamp><username>alice</username>"
      + "<operation>add</operation><forest><issue id='10000'/></forest></entry></history></histories></structure-backup>")
      .getBytes(StandardCharsets.UTF_8));
    try {
      RestoreOperationImpl2x restore = host().create(RestoreOperationImpl2x.class);
      BackupXMLReader reader = restore.createXMLReader(file);
      reader.setReadHistories(true);
      reader.read();

      ImmutableStructureBean bean = myManager.getStructureBeanOrNull(id);
      assertEquals("Old", bean.getName());
      // The backup gives no owner, so the restored structure has none.
      assertNull(bean.getOwner());
      Forest forest = myManager.getForestSourceNoAccessCheck(id).getLatest().getForest();
      RowManager rows = component(RowManager.class);
      StringBuilder items = new StringBuilder();
      for (int i = 0; i < forest.size(); i++) {
        // Each row is written as depth:issue id, giving one string that the next assert compares.
        items.append(forest.getDepth(i)).append(':').append(rows.getRow(forest.getRow(i)).getItemId().getLongId()).append(' ');
      }
      // an issue this instance lacks stays, and is reported
      assertEquals("0:10000 1:10001 0:77777 ", items.toString());
      assertTrue(restore.getErrorsContainer().getInvalidStructureItems().get(id).contains(CoreIdentities.issue(77777)));
      // Only one favorite remains: the one for the unknown user is not restored.
      assertEquals(1, myAO.find(FavoriteStructuresAO.class, AOHelper.whereEq(FavoriteStructuresAO.STRUCTURE_ID, id)).size());
      // the stored forest goes on after the restored history; new structures after the restored ids
      assertEquals(4, myAO.get(ForestAO.class, (int) id).getVersion());
      // A structure created after the restore gets an id above the restored one.
      assertTrue(createStructure("admin") > id);
    } finally {
      file.delete();
    }
  }
}
