/*
 * Resolves comment identities by numeric id through the comment manager, checks visibility through
 * project and comment permissions, and exposes comment fields to expressions. The user fields
 * return user identities rather than user objects. Each of them hands the user object it already
 * has to LoaderCacheAccessor together with the identity.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.comments.CommentPermissionManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommentItemType implements StructureItemType<Comment>, ExprEnabledStructureItemType<Comment> {
  private final CommentManager myCommentManager;
  private final PermissionManager myPermissionManager;
  private final CommentPermissionManager myCommentPermissionManager;

  public CommentItemType(CommentManager commentManager, PermissionManager permissionManager, CommentPermissionManager commentPermissionManager) {
    myCommentManager = commentManager;
    myPermissionManager = permissionManager;
    myCommentPermissionManager = commentPermissionManager;
  }

  @Nullable
  @Override
  public Comment accessItem(@NotNull ItemIdentity itemId) {
    if (CoreIdentities.isComment(itemId)) {
      // Only comment identities reach the manager; any other identity resolves to null.
      return myCommentManager.getCommentById(itemId.getLongId());
    } else {
      return null;
    }
  }

  @Override
  public boolean isVisible(@NotNull Comment item, @Nullable ApplicationUser user) {
    // A comment is visible exactly when the user, possibly null, may browse the project of its
    // issue and the comment's group or role restriction lets the user see it.
    return myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, item.getIssue(), user)
      && myCommentPermissionManager.hasBrowsePermission(user, item);
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Comment item, @NotNull String field, ExprFieldContext context) {
    switch (field) {
      // The author field yields UNDEFINED when the comment has no author user.
      case "author": {
        ApplicationUser user = item.getAuthorApplicationUser();
        if (user == null) {
          return SpecialExprValue.UNDEFINED;
        }
        ItemIdentity itemIdentity = CoreIdentities.user(user);
        // Hands the loaded user, its identity and the field context to LoaderCacheAccessor before
        // returning the identity.
        LoaderCacheAccessor.considerItemCaching(user, itemIdentity, context);
        return ExprValue.of(itemIdentity);
      }
      // Same handling as author, applied to the user who last updated the comment.
      case "updateauthor": {
        ApplicationUser user = item.getUpdateAuthorApplicationUser();
        if (user == null) {
          return SpecialExprValue.UNDEFINED;
        }
        ItemIdentity itemIdentity = CoreIdentities.user(user);
        LoaderCacheAccessor.considerItemCaching(user, itemIdentity, context);
        return ExprValue.of(itemIdentity);
      }
      case "created":
        return ExprValue.of(item.getCreated());
      case "updated":
        return ExprValue.of(item.getUpdated());
      // Returns the raw body text, the same text getDisplayText shows.
      case "body":
        return ExprValue.of(item.getBody());
    }
    // Matching is case-sensitive, and unknown names yield UNDEFINED.
    return SpecialExprValue.UNDEFINED;
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull Comment item) {
    return item.getBody();
  }
}
