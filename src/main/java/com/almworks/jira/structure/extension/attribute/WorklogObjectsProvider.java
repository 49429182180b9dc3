/*
 * Supplies the worklogs attribute through a bulk permission-checking loader set up for the worklog
 * table. createAttributeLoader gives that loader the table and column names plus a callback that
 * receives an item identity and a database row. The callback runs tryOptimisticCaching, which
 * builds a worklog object from the row and stores it in the cache of the provider context, when
 * that context offers cache access.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.WorklogImpl2;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.JiraDateUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.ofbiz.core.entity.GenericValue;

public class WorklogObjectsProvider implements AttributeLoaderProvider {
  /**
   * Table and column names handed to the loader; ROLE_LEVEL and GROUP_LEVEL are also read from
   * rows in tryOptimisticCaching.
   */
  public static final String TABLE_NAME = "Worklog";
  public static final String WORKLOG_ID = "id";
  public static final String ISSUE_ID = "issue";
  public static final String ROLE_LEVEL = "rolelevel";
  public static final String GROUP_LEVEL = "grouplevel";

  private final BulkPermissionChecker myBulkPermissionChecker;
  private final OfBizDelegator myOfBizDelegator;
  private final ProjectRoleManager myProjectRoleManager;

  public WorklogObjectsProvider(
    BulkPermissionChecker bulkPermissionChecker,
    OfBizDelegator ofBizDelegator, ProjectRoleManager projectRoleManager)
  {
    myBulkPermissionChecker = bulkPermissionChecker;
    myOfBizDelegator = ofBizDelegator;
    myProjectRoleManager = projectRoleManager;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec,
    @NotNull AttributeProviderContext context) throws StructureProviderException
  {
    if (!"worklogs".equals(attributeSpec.getId())) {
      return null;
    }
    // The spec is re-typed to the extended value format and paired with the worklog item type key.
    // The callback always passes on the provider context from this call, not any later context.
    return new BulkPermissionCheckingLoader(
      myBulkPermissionChecker, myOfBizDelegator, attributeSpec.as(ExtendedValueTools.VALUE_FORMAT),
      "com.almworks.jira.structure:type-worklog",
      TABLE_NAME, WORKLOG_ID, ISSUE_ID,
      ROLE_LEVEL, GROUP_LEVEL,
      (itemId, gv) -> tryOptimisticCaching(itemId, gv, context)
    );
  }

  // builds the worklog straight from the database row and puts it into the loader cache
  @SuppressWarnings({"deprecation", "UnnecessaryFullyQualifiedName"})
  void tryOptimisticCaching(ItemIdentity itemIdentity, GenericValue gv, AttributeContext context) {
    // Caching is tried only when the context also gives cache access; otherwise the row is skipped
    // without error.
    if (!(context instanceof LoaderCacheAccessor)) {
      return;
    }
    LoaderCacheAccessor lca = (LoaderCacheAccessor) context;
    Long projectRoleId = gv.getLong(ROLE_LEVEL);
    // A null role level skips the lookup and passes a null role; a role id the manager does not
    // know also gives null.
    ProjectRole projectRole = projectRoleId == null ? null : myProjectRoleManager.getProjectRole(projectRoleId);
    // The issue is taken from the same cache by the row's issue id rather than loaded anew, and
    // each timestamp column is copied null-safely so an empty column stays null.
    lca.putItemToCacheUnchecked(itemIdentity, new WorklogImpl2(
      lca.getItemFromCache(CoreIdentities.issue(gv.getLong(ISSUE_ID)), Issue.class),
      gv.getLong("id"),
      gv.getString("author"),
      gv.getString("body"),
      JiraDateUtils.copyDateNullsafe(gv.getTimestamp("startdate")),
      gv.getString(GROUP_LEVEL),
      gv.getLong(ROLE_LEVEL),
      gv.getLong("timeworked"),
      gv.getString("updateauthor"),
      JiraDateUtils.copyDateNullsafe(gv.getTimestamp("created")),
      JiraDateUtils.copyDateNullsafe(gv.getTimestamp("updated")),
      projectRole
    ));
  }
}
