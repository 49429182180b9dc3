/*
 * Registers loaders for five core attributes on generic items: project, issue type, priority,
 * reporter and assignee. Each loader reads one known structure field through the field accessor
 * manager. Each returns the field value unchanged and records the matching item identity as a
 * trail.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;

import java.util.EnumSet;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class GenericItemAttributeProvider extends SimpleAttributeProvider {
  private final GenericItemFieldAccessorManager myFieldAccessorManager;

  public GenericItemAttributeProvider(GenericItemFieldAccessorManager fieldAccessorManager, KnownStructureFields knownStructureFields) {
    myFieldAccessorManager = fieldAccessorManager;

    registerLoader(fieldLoader(CoreAttributeSpecs.PROJECT, knownStructureFields.getProjectField(), CoreIdentities::project));
    registerLoader(fieldLoader(CoreAttributeSpecs.ISSUETYPE, knownStructureFields.getIssueTypeField(), CoreIdentities::issueType));
    registerLoader(fieldLoader(CoreAttributeSpecs.PRIORITY, knownStructureFields.getPriorityField(), CoreIdentities::priority));
    // Reporter and assignee both use CoreIdentities::user, so both record a user identity as their
    // trail.
    registerLoader(fieldLoader(CoreAttributeSpecs.REPORTER, knownStructureFields.getReporterField(), CoreIdentities::user));
    registerLoader(fieldLoader(CoreAttributeSpecs.ASSIGNEE, knownStructureFields.getAssigneeField(), CoreIdentities::user));
  }

  @NotNull
  private <T> GenericItemFieldLoader<T, T> fieldLoader(AttributeSpec<T> spec, StructureField<T> field, Function<T, ItemIdentity> trailFunction) {
    // Each loader declares the TRAIL context dependency because its formatter adds a trail. A null
    // field value adds no trail and is returned as null.
    return new GenericItemFieldLoader<>(spec, myFieldAccessorManager, field, EnumSet.of(AttributeContextDependency.TRAIL), (value, ctx) -> {
      if(value != null) {
        ctx.addTrail(trailFunction.apply(value));
      }
      return value;
    });
  }
}
