/*
 * Checks on the running host that a copy job run for a second user builds a new structure owned by
 * that user, carrying over the source's permission rules, forest, item properties and manual
 * adjustments. The source holds three issues and a JQL inserter generator, a rule granting a group
 * VIEW, two usable adjustments and one pointing at a missing row, and one item property. A
 * StructureCopyProcess is assembled by hand from host components, submitted as a CopyJob, and
 * polled until it leaves the in-progress state. The stored target forest is then compared row by
 * row with the source, and the generator and adjustments are checked for remapping onto the copy.
 */
package com.almworks.jira.structure.copy;

import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.clone.IssueCloner;
import com.almworks.jira.structure.db.ForestAO;
import com.almworks.jira.structure.forest.gfs.manual.Adjustment;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.forest.gfs.manual.RowIdentity;
import com.almworks.jira.structure.generator.GeneratorManagerInternals;
import com.almworks.jira.structure.itemproperty.StructureItemPropertyManager;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.structure.AOBasedStructureManager;
import com.almworks.jira.structure.structure.Encoder;
import com.almworks.jira.structure.sync.AOBasedSyncManager;
import com.almworks.structure.commons.db.AOHelper;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.util.UserManager;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static host.RunningHost.*;
import static org.junit.Assert.*;

/** Copying a structure into a new one with the copy job, as the user who asks for it. */
public class CopyJobTest {
  /**
   * Passed for each adjustment position that the test does not tie to a concrete source row.
   */
  private static final RowIdentity ZERO = RowIdentity.Zero.ZERO;

  @Test
  public void copyTakesForestRulesPropertiesAndRemapsAdjustments() throws Exception {
    AOBasedStructureManager structures = component(AOBasedStructureManager.class);
    ForestService forests = component(ForestService.class);
    // The source belongs to one user while the copy runs for another, so the owner check below can
    // tell them apart.
    long source = createStructure("alice");
    // The '>' prefix nests WEB-2 one level under WEB-1, giving rows WEB-1, WEB-2, WEB-3 at indices
    // 0 to 2, the three rows compared after the copy.
    addIssues("alice", source, "WEB-1", ">WEB-2", "WEB-3");
    List<PermissionRule> rules = Collections.singletonList(
      new PermissionRule.SetLevel(new PermissionSubject.JiraGroup("jira-developers"), PermissionLevel.VIEW));
    // Permissions are changed as the owner through the ADMIN-level view of the structure, and the
    // checked exception is rethrown unchecked because the callback cannot throw.
    asUser("alice", () -> {
      try {
        structures.getStructure(source, PermissionLevel.ADMIN).setPermissions(rules).saveChanges();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // a JQL inserter after WEB-3, which the copy gets a generator of its own of
    long generator = component(GeneratorManagerInternals.class).createGenerator("com.almworks.jira.structure:inserter-jql",
      Collections.singletonMap("jql", "key = OPS-3"), source);
    long web3 = forest("alice", source).getRow(2);
    // With zero for the other two positions, the generator row lands at top level behind WEB-3 and
    // becomes row index 3, the index the copied generator is looked up at.
    as("alice", () -> forests.getForestSource(ForestSpec.structure(source))
      .apply(new ForestAction.Add(new ItemForestBuilderImpl().nextRow(CoreIdentities.generator(generator)).build(), 0, web3, 0)));
    // Read after the generator is inserted and before any adjustment is stored, so indices 0 to 3
    // line up with the stored forest of the copy.
    Forest sourceForest = forest("alice", source);
    ManualAdjustmentService adjustments = component(ManualAdjustmentService.class);
    // Three adjustments go in: an Add of issue 10005 under row 0 after row 1, a Move of row 2, and
    // a Move of an unknown row, so exactly two are expected on the copy.
    adjustments.addAdjustments(source, Arrays.asList(
      new Adjustment.Add(new ItemForestBuilderImpl().nextRow(CoreIdentities.issue(10005)).build(),
        new RowIdentity.Simple(sourceForest.getRow(0)), new RowIdentity.Simple(sourceForest.getRow(1)), ZERO),
      new Adjustment.Move(new RowIdentity.Simple(sourceForest.getRow(2)), ZERO, ZERO, ZERO),
      // a row the source forest does not hold drops the adjustment
      new Adjustment.Move(new RowIdentity.Simple(999999998), ZERO, ZERO, ZERO)));
    StructureItemPropertyManager properties = component(StructureItemPropertyManager.class);
    properties.updateProperty(StructureItemPropertyManager.PropertyKey.create(source, CoreIdentities.issue(10001), "note"), "kept");

    // The process runs as the second user and shares the host's own managers with the test, so
    // every result is read back through the same components; the ForestCopier is bound to the
    // source id.
    StructureCopyProcess process = new StructureCopyProcess(source, null, component(UserManager.class).getUserByName("bob"),
      component(ProcessHandleManager.class).createNew(null, null), null, null, host().create(IssueCloner.class),
      new ForestCopier(source, true, component(AOHelper.class), component(RowManager.class), component(ItemResolver.class),
        component(IssueManager.class), forests, component(ExtensionService.class)),
      structures, component(RowManager.class), component(AOBasedSyncManager.class), component(StructurePropertyService.class),
      properties, component(StructureViewManager.class), adjustments, component(ExtensionService.class));
    // The job manager runs the job asynchronously, so the status must be polled before anything is
    // checked.
    component(StructureJobManager.class).execute(new CopyJob(process));
    // Up to 100 waits of 100 ms, about ten seconds; on failure the process messages become the
    // assertion message.
    for (int i = 0; i < 100 && process.getStatus().isInProgress(); i++) Thread.sleep(100);
    assertEquals(process.getMessages().toString(), CopyStatus.SUCCESS, process.getStatus());

    Structure copy = process.getCreatedStructure();
    // The copy belongs to the user the process ran as, not to the source owner.
    assertEquals("bob", copy.getOwnerUserKey());
    assertEquals(rules, copy.getPermissions());
    // the stored forest of the copy, without the adjustments applied
    Forest target = Encoder.decodeForest(component(AOHelper.class).get(ForestAO.class, (int) copy.getId()).getForest());
    RowManager rows = component(RowManager.class);
    // Copied rows get new row ids, so each pair is compared by depth and by the item its row holds
    // through RowManager.
    for (int i = 0; i < 3; i++) {
      assertEquals(sourceForest.getDepth(i), target.getDepth(i));
      assertEquals(rows.getRow(sourceForest.getRow(i)).getItemId(), rows.getRow(target.getRow(i)).getItemId());
    }
    // Row 3 must hold a generator, but a new one with a different id from the source generator.
    ItemIdentity copiedGenerator = rows.getRow(target.getRow(3)).getItemId();
    assertTrue(CoreIdentities.isGenerator(copiedGenerator) && copiedGenerator.getLongId() != generator);
    // The re-created generator must belong to the copy, not to the source structure.
    assertEquals(copy.getId(), (long) component(GeneratorManagerInternals.class).resolveGenerator(copiedGenerator.getLongId()).getOwningStructure());
    // Only the two adjustments that name existing rows survive, in their original order, with
    // every row identity translated to the matching target row: the Add keeps under row 0 and
    // after row 1, the Move moves row 2.
    List<Adjustment> copied = adjustments.getAdjustments(copy.getId()).getAdjustments();
    assertEquals(2, copied.size());
    assertEquals(new RowIdentity.Simple(target.getRow(0)), copied.get(0).getUnder());
    assertEquals(new RowIdentity.Simple(target.getRow(1)), copied.get(0).getAfter());
    assertEquals(new RowIdentity.Simple(target.getRow(2)), ((Adjustment.Move) copied.get(1)).getMoved());
    // The property is read under the copy's id, so it was copied rather than shared.
    assertEquals("kept", properties.getProperty(StructureItemPropertyManager.PropertyKey.create(copy.getId(), CoreIdentities.issue(10001), "note")));
  }

  /**
   * Returns the latest forest of a structure as seen by the given user; the one-element array
   * carries the result out of the callback, which cannot assign a local variable.
   */
  private static Forest forest(String user, long structureId) {
    Forest[] r = new Forest[1];
    asUser(user, () -> {
      try {
        r[0] = component(ForestService.class).getForestSource(ForestSpec.structure(structureId)).getLatest().getForest();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    return r[0];
  }
}
