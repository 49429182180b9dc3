/*
 * Exercises the structure manager's access rules on a running host. The tests cover who owns a new
 * structure, what level each user gets from ownership and from rules, and which calls are refused
 * below the needed level. They also check that archiving hides a structure from default listings,
 * that a forest write needs EDIT and survives a cache clear, that rules applying another structure
 * are inherited while cycles are refused, and that the app-level create permission gates creation.
 * Structures are made through create as a given owner. Refusals are detected by refused, which
 * relies on the host's as wrapping a StructureException in an IllegalStateException.
 */
package com.almworks.jira.structure.structure;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.util.CallableE;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import org.junit.Test;

import java.util.Collections;

import static host.RunningHost.as;
import static host.RunningHost.structureBean;
import static host.RunningHost.component;
import static org.junit.Assert.*;

public class AOBasedStructureManagerTest {
  /**
   * One manager shared by all tests; calls that depend on the current user run inside as, while
   * getStructurePermission takes the user as an argument.
   */
  private final AOBasedStructureManager myManager = component(AOBasedStructureManager.class);


  /** True if the code, run as the user, is refused with a StructureException. */
  private static boolean refused(String user, CallableE<?, StructureException> code) {
    try {
      // Reaching the next line means the call succeeded; an IllegalStateException with any other
      // cause also gives false, and exceptions of other types propagate to the test.
      as(user, code);
      return false;
    } catch (IllegalStateException e) {
      return e.getCause() instanceof StructureException;
    }
  }


  /**
   * The owner runs the create call, so that user becomes the owner; structureBean builds the bean
   * with the given rules.
   */
  private Structure create(String owner, PermissionRule... rules) {
    return as(owner, () -> myManager.createStructure(structureBean(rules)));
  }

  @Test
  public void ownerAndRulesGiveLevels() {
    // alice owns it and jira-developers get EDIT; the asserts below rely on bob being in that
    // group and carol not.
    Structure s = create("alice", new PermissionRule.SetLevel(new PermissionSubject.JiraGroup("jira-developers"), PermissionLevel.EDIT));
    assertEquals("alice", s.getOwnerUserKey());
    // A structure with a permission rule counts as shared.
    assertTrue(s.isShared());
    // The owner gets ADMIN without any rule; a null user gets NONE rather than an error.
    assertEquals(PermissionLevel.ADMIN, myManager.getStructurePermission(s.getId(), user("alice")));
    assertEquals(PermissionLevel.EDIT, myManager.getStructurePermission(s.getId(), user("bob")));
    assertEquals(PermissionLevel.NONE, myManager.getStructurePermission(s.getId(), user("carol")));
    assertEquals(PermissionLevel.NONE, myManager.getStructurePermission(s.getId(), null));
    // carol neither lists nor reads it
    assertTrue(as("carol", () -> myManager.getAllStructures(PermissionLevel.VIEW)).stream().noneMatch(x -> x.getId() == s.getId()));
    assertTrue(refused("carol", () -> myManager.getStructure(s.getId(), PermissionLevel.VIEW)));
    // bob edits but may not administer
    assertTrue(refused("bob", () -> myManager.getStructure(s.getId(), PermissionLevel.ADMIN)));
    // The name lookup is expected to match despite a leading space and upper case.
    assertFalse(as("bob", () -> myManager.getStructuresByName(" " + s.getName().toUpperCase(), PermissionLevel.EDIT)).isEmpty());
  }

  @Test
  public void archiveAndDeleteNeedAdmin() {
    // Anyone gets EDIT here, yet bob's archive and delete below are refused, so both need ADMIN.
    Structure s = create("alice", new PermissionRule.SetLevel(new PermissionSubject.Anyone(), PermissionLevel.EDIT));
    Structure byBob = as("bob", () -> myManager.getStructure(s.getId(), PermissionLevel.EDIT));
    // bob's handle was fetched at EDIT without refusal; the refusal comes at saveChanges.
    assertTrue(refused("bob", () -> byBob.setArchived(true).saveChanges()));
    assertTrue(refused("bob", () -> { myManager.deleteStructure(s.getId()); return null; }));

    Structure byAlice = as("alice", () -> myManager.getStructure(s.getId(), PermissionLevel.ADMIN));
    as("alice", () -> byAlice.setArchived(true).saveChanges());
    // Read outside as, since this method checks no access.
    assertTrue(myManager.isArchivedNoAccessCheck(s.getId()));
    // The one-argument listing leaves archived structures out, while passing true takes them in.
    assertTrue(as("alice", () -> myManager.getAllStructures(PermissionLevel.VIEW)).stream().noneMatch(x -> x.getId() == s.getId()));
    assertTrue(as("alice", () -> myManager.getAllStructures(PermissionLevel.VIEW, true)).stream().anyMatch(x -> x.getId() == s.getId()));

    as("alice", () -> { myManager.deleteStructure(s.getId()); return null; });
    // After deletion even the former owner gets false, not an exception.
    assertFalse(as("alice", () -> myManager.isAccessible(s.getId(), PermissionLevel.VIEW)));
  }

  @Test
  public void forestIsStoredAndNeedsEdit() {
    Structure s = create("alice", new PermissionRule.SetLevel(new PermissionSubject.Anyone(), PermissionLevel.VIEW));
    ForestService forests = component(ForestService.class);
    // A single row for issue 10000, applied below by two different users.
    ForestAction add = new ForestAction.Add(new ItemForestBuilderImpl().nextRow(CoreIdentities.issue(10000)).build(), 0, 0, 0);
    // Anyone has only VIEW, so bob's write is refused while the owner's goes through.
    assertTrue(refused("bob", () -> forests.getForestSource(ForestSpec.structure(s.getId())).apply(add, Collections.emptyMap())));
    as("alice", () -> forests.getForestSource(ForestSpec.structure(s.getId())).apply(add, Collections.emptyMap()));

    // Clearing caches makes the read below come from storage, so the one row proves the write was
    // persisted.
    myManager.clearCaches();
    ForestSource reloaded = as("bob", () -> forests.getForestSource(ForestSpec.structure(s.getId())));
    assertEquals(1, reloaded.getLatest().getForest().size());
    // An id with no structure behind it is refused like an inaccessible one.
    assertTrue(refused("carol", () -> forests.getForestSource(ForestSpec.structure(s.getId() + 1000))));
  }

  @Test
  public void applyRulesInheritAndRefuseCycles() {
    Structure a = create("alice", new PermissionRule.SetLevel(new PermissionSubject.JiraGroup("jira-developers"), PermissionLevel.EDIT));
    // b has no rule of its own but applies a's, so bob inherits EDIT on b.
    Structure b = create("alice", new PermissionRule.ApplyStructure(a.getId()));
    assertEquals(PermissionLevel.EDIT, myManager.getStructurePermission(b.getId(), user("bob")));
    Structure a2 = as("alice", () -> myManager.getStructure(a.getId(), PermissionLevel.ADMIN));
    // a would then apply b while b applies a, a loop that saveChanges must refuse.
    a2.setPermissions(Collections.singletonList(new PermissionRule.ApplyStructure(b.getId())));
    assertTrue(refused("alice", a2::saveChanges));
    // bob may not apply a structure he does not administer
    assertTrue(refused("bob", () -> myManager.createStructure(structureBean(new PermissionRule.ApplyStructure(a.getId())))));
  }

  @Test
  public void creationNeedsThePermission() {
    StructureConfiguration config = component(StructureConfiguration.class);
    // Creation is switched off for anyone and allowed to jira-developers only; finally puts both
    // settings back so later tests can create structures.
    config.setAllowedForAnyone(CoreAppPermissions.CREATE_STRUCTURE, false);
    config.setPermissionSubjects(CoreAppPermissions.CREATE_STRUCTURE, Collections.singletonList(new PermissionSubject.JiraGroup("jira-developers")));
    try {
      assertTrue(refused("carol", () -> myManager.createStructure(structureBean())));
      // bob, in the allowed group, may create, and becomes the owner.
      assertEquals("bob", as("bob", () -> myManager.createStructure(structureBean())).getOwnerUserKey());
    } finally {
      config.setAllowedForAnyone(CoreAppPermissions.CREATE_STRUCTURE, true);
      config.setPermissionSubjects(CoreAppPermissions.CREATE_STRUCTURE, null);
    }
  }

  /**
   * Resolves by user name; getStructurePermission takes an ApplicationUser, not a name.
   */
  private static ApplicationUser user(String name) {
    return component(UserManager.class).getUserByName(name);
  }
}
