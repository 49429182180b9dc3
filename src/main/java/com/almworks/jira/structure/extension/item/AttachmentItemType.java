/*
 * Resolves attachment identities through the attachment manager and exposes attachment data to
 * expressions. Visibility is decided by the browse-project permission on the attachment's issue,
 * and the display text is the file name.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttachmentItemType implements StructureItemType<Attachment>, ExprEnabledStructureItemType<Attachment>
{
  private final AttachmentManager myAttachmentManager;
  private final PermissionManager myPermissionManager;

  public AttachmentItemType(AttachmentManager attachmentManager, PermissionManager permissionManager) {
    myAttachmentManager = attachmentManager;
    myPermissionManager = permissionManager;
  }

  @Nullable
  @Override
  public Attachment accessItem(@NotNull ItemIdentity itemId) {
    if (CoreIdentities.isAttachment(itemId)) {
      // Reached only for attachment identities, whose numeric id is the attachment id passed to
      // the manager.
      return myAttachmentManager.getAttachment(itemId.getLongId());
    } else {
      return null;
    }
  }

  @Override
  public boolean isVisible(@NotNull Attachment item, @Nullable ApplicationUser user) {
    // The user may be null, and the permission manager decides what that means.
    return myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, item.getIssue(), user);
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Attachment item, @NotNull String field, ExprFieldContext context) {
    switch(field) {
      case "created":
        return ExprValue.of(item.getCreated());
      case "filesize":
        return ExprValue.of(item.getFilesize());
      case "filename":
        return ExprValue.of(item.getFilename());
      case "author":
        // An attachment with no author key yields UNDEFINED; otherwise the key becomes a user
        // identity without loading the user.
        return item.getAuthorKey() == null ? SpecialExprValue.UNDEFINED : ExprValue.of(CoreIdentities.user(item.getAuthorKey()));
    }
    // Any other field name, including case variants of these, yields UNDEFINED.
    return SpecialExprValue.UNDEFINED;
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull Attachment item) {
    return item.getFilename();
  }
}
