/*
 * Models Jira users as items keyed by user key. accessItem and filterDead both resolve keys
 * through UserManager, while visibility checks let every user through. getField exposes a few user
 * attributes to expressions, and display text is the key itself, not the display name.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.DeadItemsCheckingItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserItemType implements StructureItemType<ApplicationUser>, BulkAccessCheckingItemType, DeadItemsCheckingItemType, ExprEnabledStructureItemType<ApplicationUser> {
  private final UserManager myUserManager;

  public UserItemType(UserManager userManager) {
    myUserManager = userManager;
  }

  @Nullable
  @Override
  public ApplicationUser accessItem(@NotNull ItemIdentity itemId) {
    // Only user-type identities with string ids are looked up; others give null.
    if (!"com.almworks.jira.structure:type-user".equals(itemId.getItemType()) || !itemId.isStringId())
      return null;
    // Resolves by user key, not username; filterDead uses the same lookup, so both agree on which
    // keys are missing.
    return myUserManager.getUserByKey(itemId.getStringId());
  }

  @Override
  public boolean isVisible(@NotNull ApplicationUser item, @Nullable ApplicationUser user) {
    return true;
  }

  @Override
  public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector) {
    // within JIRA, all users are visible to all
  }

  @Override
  public void filterDead(ItemIdentitySet items, ItemIdentitySet deadCollector) {
    // Only user-type string ids are collected; items of other types are ignored.
    Iterable<String> ids = items.stringIds("com.almworks.jira.structure:type-user");
    for (String s : ids) {
      // Empty keys are skipped, so they are never reported dead; a non-empty key that resolves to
      // no user is added to the collector.
      if (StringUtils.isNotEmpty(s) && myUserManager.getUserByKey(s) == null) {
        deadCollector.add(CoreIdentities.user(s));
      }
    }
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull ApplicationUser user, @NotNull String field, ExprFieldContext context) {
    // Names are matched exactly and in lowercase; anything else falls through to UNDEFINED below.
    switch (field) {
    case "key":
      return ExprValue.of(user.getKey());
    case "name":
      return ExprValue.of(user.getName());
    case "isactive":
      return ExprValue.of(user.isActive());
    case "emailaddress":
      return ExprValue.of(user.getEmailAddress());
    case "displayname":
      return ExprValue.of(user.getDisplayName());
    }
    return SpecialExprValue.UNDEFINED;
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull ApplicationUser user) {
    // Returns the key, so the text shown is the user key rather than the name or display name.
    return user.getKey();
  }
}
