/*
 * Represents Jira issue links as structure items with long ids. accessItem loads a link through
 * IssueLinkManager. isVisible requires that the user may browse both linked issues. Formulas read
 * the source, destination and type. The type field and the display text both come from the link
 * type's name, looked up through IssueLinkTypeManager.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Links between issues, visible to the users who may see both issues; shown by the link type's name.
 */
public class IssueLinkItemType implements StructureItemType<IssueLink>, ExprEnabledStructureItemType<IssueLink> {
  private final IssueLinkManager myIssueLinkManager;
  private final IssueLinkTypeManager myIssueLinkTypeManager;
  private final IssueManager myIssueManager;
  private final PermissionManager myPermissionManager;

  public IssueLinkItemType(IssueLinkManager issueLinkManager, IssueLinkTypeManager issueLinkTypeManager, IssueManager issueManager,
    PermissionManager permissionManager)
  {
    myIssueLinkManager = issueLinkManager;
    myIssueLinkTypeManager = issueLinkTypeManager;
    myIssueManager = issueManager;
    myPermissionManager = permissionManager;
  }

  @Nullable
  @Override
  public IssueLink accessItem(@NotNull ItemIdentity itemId) {
    // Another type or a string id gives null without a lookup.
    return "com.almworks.jira.structure:type-issue-link".equals(itemId.getItemType()) && itemId.isLongId()
      ? myIssueLinkManager.getIssueLink(itemId.getLongId()) : null;
  }

  @Override
  public boolean isVisible(@NotNull IssueLink item, @Nullable ApplicationUser user) {
    // Both ends must pass, so a link with either issue missing or hidden is hidden as a whole, and
    // the second issue is not loaded if the first fails.
    return isVisible(item.getSourceId(), user) && isVisible(item.getDestinationId(), user);
  }

  private boolean isVisible(Long issueId, ApplicationUser user) {
    // An unknown issue id gives null and so counts as not visible.
    Issue issue = myIssueManager.getIssueObject(issueId);
    return issue != null && myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user);
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull IssueLink link, @NotNull String field, ExprFieldContext context) {
    switch (field) {
    case "source":
      // Source and destination are returned as issue identities built from the raw IDs, without
      // loading the issues or checking permissions.
      return ExprValue.of(CoreIdentities.issue(link.getSourceId()));
    case "destination":
      return ExprValue.of(CoreIdentities.issue(link.getDestinationId()));
    case "type":
      // Reuses the display text, so a link type that cannot be found gives a value built from
      // null.
      return ExprValue.of(getDisplayText(link));
    default:
      return SpecialExprValue.UNDEFINED;
    }
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull IssueLink link) {
    // A missing link type gives null text rather than an error.
    IssueLinkType type = myIssueLinkTypeManager.getIssueLinkType(link.getLinkTypeId());
    return type == null ? null : type.getName();
  }
}
