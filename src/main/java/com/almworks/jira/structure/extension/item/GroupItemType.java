/*
 * Makes user groups usable as structure items. An identity of the group type with a string id is
 * looked up by name through GroupManager. Every group is visible to every user, and both formulas
 * and display text get the group's name.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * User groups, identified by name and visible to everyone.
 */
public class GroupItemType implements StructureItemType<Group>, ExprEnabledStructureItemType<Group> {
  private final GroupManager myGroupManager;

  public GroupItemType(GroupManager groupManager) {
    myGroupManager = groupManager;
  }

  @Nullable
  @Override
  public Group accessItem(@NotNull ItemIdentity itemId) {
    // Another type or a long id gives null without asking GroupManager.
    return "com.almworks.jira.structure:type-group".equals(itemId.getItemType()) && itemId.isStringId()
      ? myGroupManager.getGroup(itemId.getStringId()) : null;
  }

  @Override
  public boolean isVisible(@NotNull Group item, @Nullable ApplicationUser user) {
    // Visibility does not depend on the user.
    return true;
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Group group, @NotNull String field, ExprFieldContext context) {
    // Only the field "name" is defined; any other field name gives UNDEFINED.
    return "name".equals(field) ? ExprValue.of(group.getName()) : SpecialExprValue.UNDEFINED;
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull Group group) {
    return group.getName();
  }
}
