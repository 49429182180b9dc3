/*
 * Checks that a rule which makes one structure take its permissions from another points at a
 * structure the current user administers and does not close a loop of such references.
 * checkApplicationRule is the override for rules of the ApplyStructure kind. It rejects a self
 * reference, loads the referenced structure, then walks upward depth first through that
 * structure's own apply rules. The walk keeps the current chain in an insertion-ordered set, which
 * also becomes the path shown in the cycle message.
 */
package com.almworks.jira.structure.structure;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.StructureCallable;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.permissions.BasicPermissionsValidator;
import com.google.common.collect.Iterables;

import java.util.LinkedHashSet;

class StructurePermissionsValidator extends BasicPermissionsValidator {
  private final StructureManager myStructureManager;

  StructurePermissionsValidator(StructurePluginHelper helper, StructureManager structureManager) {
    super(helper);
    myStructureManager = structureManager;
  }

  @Override
  protected StructureException.Builder error(StructureError error, Long entity) {
    // Ties every error built by the base validator to the id of the structure being checked.
    return error.forStructure(entity);
  }

  @Override
  protected void checkApplicationRule(Long structureId, PermissionRule.ApplyStructure rule)
    throws StructureException
  {
    Long ancestorId = rule.getStructureId();

    // Catches the simplest loop, a structure applying its own permissions, before any lookup; a
    // null structureId, as for a structure not yet saved, never matches.
    if (ancestorId != null && ancestorId.equals(structureId))
      throw InternalErrors.PERMISSION_RULE_APPLICATION_FORMS_CYCLE.forStructure(structureId)
        .withLocalizedMessage("s.manage.perm.error.application.self");

    Structure ancestor = null;
    try {
      // Requires ADMIN level on the referenced structure, so a rule pointing at a structure the
      // user can only view fails here.
      ancestor = myStructureManager.getStructure(ancestorId, PermissionLevel.ADMIN); // also checks if the structure exists
    } catch(StructureException e) {
      // Only the not-found-or-inaccessible error is reworded with the referenced id; any other
      // error propagates unchanged.
      if(e.getError().equals(StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE)) {
        throw e.getError().forStructure(ancestorId).withLocalizedMessage("s.manage.perm.error.nostructure", String.valueOf(ancestorId));
      }
      throw e;
    }

    checkForInheritanceCycle(structureId, ancestor);
  }

  private void checkForInheritanceCycle(final Long structureId, final Structure ancestor) throws StructureException {
    // structures further up the inheritance chain may be invisible to the current user,
    // so the cycle check runs under sudo to see all of them
    StructureAuth.sudo(new StructureCallable<Object>() {
      @Override
      public Object call() throws StructureException {
        // Seeds the chain with the structure being edited, so reaching it again from above counts
        // as a loop.
        LinkedHashSet<Long> visited = new LinkedHashSet<>();
        if(structureId != null) {
          visited.add(structureId);
        }
        checkForInheritanceCycle(structureId, ancestor, visited, ancestor.getId());
        return null;
      }
    });
  }

  /**
   * topDependency stays the first referenced structure through the whole recursion and is the
   * structure the error is filed against.
   */
  private void checkForInheritanceCycle(Long descendantId, Structure ancestor, LinkedHashSet<Long> visited, long topDependency)
    throws StructureException
  {
    long ancestorId = ancestor.getId();

    // A failed add means this structure is already on the current chain. Example: structure 5 gets
    // a rule applying 7, and 7 applies 5: the set goes {5}, then {5,7}, then adding 5 fails.
    if(!visited.add(ancestorId)) {
      throwPermissionApplicationCycleException(topDependency, descendantId, ancestorId, visited);
    }

    for(PermissionRule.ApplyStructure rule : Iterables.filter(ancestor.getPermissions(), PermissionRule.ApplyStructure.class)) {
      Structure grandpa = null;
      try {
        // Referenced structures that cannot be loaded are skipped rather than reported.
        grandpa = myStructureManager.getStructure(rule.getStructureId(), PermissionLevel.VIEW); // also checks if the structure exists
      } catch (StructureException e) {}
      if (grandpa != null) {
        checkForInheritanceCycle(ancestor.getId(), grandpa, visited, topDependency);
      }
    }

    // Removing on the way back keeps only the current chain in the set, so two branches that meet
    // at the same structure are not taken for a loop.
    visited.remove(ancestorId);
  }

  private void throwPermissionApplicationCycleException(long originalStructureId, Long existingEdgeBegin, long existingEdgeEnd, LinkedHashSet<Long> endToBeginPath)
    throws StructureException
  {
    StructureException.Builder sb = InternalErrors.PERMISSION_RULE_APPLICATION_FORMS_CYCLE.forStructure(originalStructureId);
    // More than two entries means a longer loop: 5 applies 7, 7 applies 9, 9 applies 5 gives path
    // [5,7,9] and arguments (7, 5, 9, path); two entries is the mutual case.
    if (endToBeginPath.size() > 2) {
      throw sb.withLocalizedMessage("s.manage.perm.error.application.cycle", originalStructureId, existingEdgeEnd, existingEdgeBegin, endToBeginPath);
    } else {
      throw sb.withLocalizedMessage("s.manage.perm.error.application.mutual", originalStructureId);
    }
  }
}
