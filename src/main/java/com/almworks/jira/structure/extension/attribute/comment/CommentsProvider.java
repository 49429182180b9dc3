/*
 * Supplies a loader for the "comments" attribute and, as rows are handed to it, builds full Jira
 * comment objects and stores them in the loader cache. The provider sets up a permission-checking
 * loader over the Action entity, naming its id, issue, role level and group level columns. Turning
 * a row into a cached comment runs as a callback, and that callback does nothing unless the
 * attribute context exposes the loader cache.
 */
package com.almworks.jira.structure.extension.attribute.comment;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.almworks.jira.structure.extension.attribute.BulkPermissionChecker;
import com.almworks.jira.structure.extension.attribute.BulkPermissionCheckingLoader;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.CommentImpl;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.JiraDateUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.ofbiz.core.entity.GenericValue;

public class CommentsProvider implements AttributeLoaderProvider {
  private final BulkPermissionChecker myBulkPermissionChecker;
  private final OfBizDelegator myOfBizDelegator;
  private final ProjectRoleManager myProjectRoleManager;
  private final UserManager myUserManager;

  public CommentsProvider(BulkPermissionChecker bulkPermissionChecker, OfBizDelegator ofBizDelegator, ProjectRoleManager projectRoleManager, UserManager userManager) {
    myBulkPermissionChecker = bulkPermissionChecker;
    myOfBizDelegator = ofBizDelegator;
    myProjectRoleManager = projectRoleManager;
    myUserManager = userManager;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) throws StructureProviderException {
    // Any other attribute id yields null, so this provider offers no loader for it.
    if (!"comments".equals(attributeSpec.getId())) {
      return null;
    }

    // The lambda captures the provider context, so each item identity and database row passed to
    // it can be turned into a cached comment.
    return new BulkPermissionCheckingLoader(myBulkPermissionChecker, myOfBizDelegator, attributeSpec.as(ExtendedValueTools.VALUE_FORMAT),
      "com.almworks.jira.structure:type-comment", "Action", "id", "issue", "rolelevel", "level",
      (itemId, gv) -> tryOptimisticCaching(itemId, gv, context));
  }

  /**
   * Turns one Action row into a CommentImpl. Author and update author are resolved by key even
   * when the user is unknown, and timestamps are copied null-safely. The owning issue is read from
   * the loader cache instead of being loaded.
   */
  private void tryOptimisticCaching(ItemIdentity itemIdentity, GenericValue gv, AttributeContext context) {
    // Without cache access there is nowhere to store the comment, so the row is ignored.
    if (!(context instanceof LoaderCacheAccessor)) {
      return;
    }
    LoaderCacheAccessor lca = (LoaderCacheAccessor) context;

    Long id = gv.getLong("id");

    CommentImpl comment = new CommentImpl(myProjectRoleManager, myUserManager.getUserByKeyEvenWhenUnknown(gv.getString("author")),
      myUserManager.getUserByKeyEvenWhenUnknown(gv.getString("updateauthor")), gv.getString("body"), gv.getString("level"), gv.getLong("rolelevel"),
      JiraDateUtils.copyDateNullsafe(gv.getTimestamp("created")), JiraDateUtils.copyDateNullsafe(gv.getTimestamp("updated")), lca.getItemFromCache(CoreIdentities.issue(gv.getLong("issue")), Issue.class)) {

      // The constructor used here takes no id, so the anonymous subclass returns the row id
      // captured above.
      public Long getId() {
        return id;
      }
    };

    // Stored without a type check under the comment's item identity, so a later cache read for
    // that identity finds this object.
    lca.putItemToCacheUnchecked(itemIdentity, comment);
  }
}
