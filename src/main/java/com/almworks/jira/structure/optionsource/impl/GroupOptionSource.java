/*
 * Exposes Jira groups as an option source, using the group name as both id and name. Lookups by id
 * or name go straight to GroupManager. They do not scan the supplier collection or apply the
 * filter. Listing and validation still use the inherited supplier and filter logic.
 */
package com.almworks.jira.structure.optionsource.impl;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GroupOptionSource extends AbstractOptionSource<Group> {
  @NotNull
  private final GroupManager myGroupManager;

  public GroupOptionSource(@NotNull OptionSourceSpec sourceSpec, @NotNull Supplier<Collection<Group>> collectionSupplier, @Nullable Predicate<Group> filter, @NotNull GroupManager groupManager) {
    super(sourceSpec, collectionSupplier, filter, null, null);
    myGroupManager = groupManager;
  }

  @NotNull
  @Override
  public Object getId(@NotNull Group option) {
    return option.getName();
  }

  @NotNull
  @Override
  public String getName(@NotNull Group option) {
    return option.getName();
  }

  @Nullable
  @Override
  public Group getById(@NotNull Object id) {
    // The id is converted with getSingleString before the group lookup.
    return myGroupManager.getGroup(StructureUtil.getSingleString(id));
  }

  @Nullable
  @Override
  public Group getByName(@NotNull String name) {
    return myGroupManager.getGroup(name);
  }
}
