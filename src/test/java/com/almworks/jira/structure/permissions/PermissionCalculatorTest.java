/*
 * Creates structures with chosen owners and rule lists through the structure manager. It then
 * reads each user's level with getStructurePermission. Small helpers let each test state its
 * expectations compactly: one creates a structure as its owner, one builds a SetLevel rule, one
 * reads a user's level, and one prints the levels of admin, alice, bob and carol as one line.
 * Another turns a refused creation into a boolean. The tests cover rule order, ApplyStructure
 * chains, what later changes to an applied structure do, and subjects that the creator cannot see.
 */
package com.almworks.jira.structure.permissions;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.structure.AOBasedStructureManager;
import com.atlassian.jira.user.util.UserManager;
import org.junit.Test;

import java.util.Collections;
import java.util.UUID;

import static host.RunningHost.as;
import static host.RunningHost.structureBean;
import static host.RunningHost.component;
import static org.junit.Assert.*;

/** Levels that the rules of structures give, as the structure manager asks for them. */
public class PermissionCalculatorTest {
  /**
   * The group is a subject in several rule lists; the expected levels show that alice and bob are
   * in it and carol is not.
   */
  private static final PermissionSubject DEVELOPERS = new PermissionSubject.JiraGroup("jira-developers");
  private final AOBasedStructureManager myManager = component(AOBasedStructureManager.class);

  @Test
  public void rulesApplyInOrderAndTheLastMatchWins() {
    long id = create("admin",
      level(new PermissionSubject.Anyone(), PermissionLevel.VIEW),
      level(DEVELOPERS, PermissionLevel.EDIT),
      level(new PermissionSubject.JiraUser("bob"), PermissionLevel.NONE),
      // WEB's Administrators role holds alice only
      level(new PermissionSubject.ProjectRole(10000, 10002), PermissionLevel.ADMIN));
    // Traced rule by rule: admin owns the structure. alice goes VIEW, then EDIT, then ADMIN
    // through the role. bob goes VIEW, then EDIT, then NONE through his user rule. carol only gets
    // VIEW from Anyone.
    assertLevels(id, "ADMIN ADMIN NONE VIEW");
    // the owner keeps ADMIN whatever the rules say of him
    assertEquals(PermissionLevel.ADMIN, level(create("bob", level(new PermissionSubject.JiraUser("bob"), PermissionLevel.NONE)), "bob"));
  }

  @Test
  public void appliedStructuresGoOnFromTheLevelReachedSoFar() {
    long base = create("admin", level(new PermissionSubject.Anyone(), PermissionLevel.VIEW));
    long before = create("admin", level(DEVELOPERS, PermissionLevel.EDIT), new PermissionRule.ApplyStructure(base));
    long after = create("admin", new PermissionRule.ApplyStructure(base), level(DEVELOPERS, PermissionLevel.EDIT));
    // twice resolves the rules of after, then sets NONE for Anyone, then applies after again,
    // which restores EDIT EDIT VIEW.
    long twice = create("admin", new PermissionRule.ApplyStructure(after), level(new PermissionSubject.Anyone(), PermissionLevel.NONE),
      new PermissionRule.ApplyStructure(after));
    // In before, the applied base gives VIEW to Anyone after the group's EDIT, so the later rule
    // wins and alice and bob fall back to VIEW; in after the order is reversed.
    assertLevels(before, "ADMIN VIEW VIEW VIEW");
    assertLevels(after, "ADMIN EDIT EDIT VIEW");
    // applying the same structure again further down a chain is no cycle
    assertLevels(create("admin", new PermissionRule.ApplyStructure(twice)), "ADMIN EDIT EDIT VIEW");

    // a change of the applied structure reaches those that apply it; a deleted one applies nothing
    Structure b = as("admin", () -> myManager.getStructure(base, PermissionLevel.ADMIN));
    // setPermissions replaces the rules of base with a single EDIT rule for carol, and saveChanges
    // stores them; the level of before is computed from the rules as they are now.
    as("admin", () -> b.setPermissions(Collections.singletonList(level(new PermissionSubject.JiraUser("carol"), PermissionLevel.EDIT))).saveChanges());
    // before now gives EDIT to the group, and the new base adds EDIT for carol.
    assertLevels(before, "ADMIN EDIT EDIT EDIT");
    as("admin", () -> { myManager.deleteStructure(base); return null; });
    // With base deleted, before keeps only the group's EDIT, so carol is left with NONE.
    assertLevels(before, "ADMIN EDIT EDIT NONE");
  }

  @Test
  public void rulesNamingWhatTheUserCannotSeeAreRefused() {
    // carol may not browse OPS (10001); a role in any project, an unknown user and a foreign group are refused too
    assertTrue(refused("carol", level(new PermissionSubject.ProjectRole(10001, 10000), PermissionLevel.VIEW)));
    assertTrue(refused("alice", level(new PermissionSubject.ProjectRole(0, 10000), PermissionLevel.VIEW)));
    assertTrue(refused("alice", level(new PermissionSubject.JiraUser("nobody-" + UUID.randomUUID()), PermissionLevel.VIEW)));
    // bob can browse OPS, so the same rule that was refused for carol is accepted when he creates
    // the structure.
    assertFalse(refused("bob", level(new PermissionSubject.ProjectRole(10001, 10000), PermissionLevel.VIEW)));
  }

  /** Levels of admin, alice, bob, carol. */
  private void assertLevels(long id, String expected) {
    StringBuilder actual = new StringBuilder();
    // The separator is added only between entries, giving for example "ADMIN EDIT EDIT VIEW".
    for (String user : new String[]{"admin", "alice", "bob", "carol"}) actual.append(actual.length() == 0 ? "" : " ").append(level(id, user));
    assertEquals(expected, actual.toString());
  }

  private PermissionLevel level(long id, String user) {
    // The user is looked up by name on each call, and the computed level is returned as the
    // manager reports it.
    return myManager.getStructurePermission(id, component(UserManager.class).getUserByName(user));
  }

  private static PermissionRule level(PermissionSubject subject, PermissionLevel level) {
    return new PermissionRule.SetLevel(subject, level);
  }

  private long create(String owner, PermissionRule... rules) {
    // The structure is created while acting as its owner, and its new id is returned.
    return as(owner, () -> myManager.createStructure(structureBean(rules))).getId();
  }

  /**
   * Returns false when creation succeeds. It returns true only when creation fails with an
   * IllegalStateException caused by a StructureException; any other exception leaves the method
   * and fails the test.
   */
  private boolean refused(String user, PermissionRule rule) {
    try {
      create(user, rule);
      return false;
    } catch (IllegalStateException e) {
      return e.getCause() instanceof StructureException;
    }
  }


}
