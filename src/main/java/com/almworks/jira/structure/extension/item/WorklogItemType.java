/*
 * Exposes Jira worklogs as items. Single and bulk access read worklogs by id through
 * WorklogManager, and the bulk path splits large id sets into batches. Visibility follows Browse
 * Projects on the worklog's issue. getField gives authors as user identities and time spent in
 * milliseconds, and getDisplayText builds a localized author-and-duration description.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.i18n.JiraI18n;
import com.almworks.jira.structure.api.item.BulkAccessibleItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.util.JiraConfigurationCache;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraDurationUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorklogItemType implements StructureItemType<Worklog>, ExprEnabledStructureItemType<Worklog>, BulkAccessibleItemType<Worklog> {

  /**
   * Upper bound on ids per getWorklogsForIds call; larger sets are split into chunks of this size.
   */
  private static final int JIRA_WORK_LOG_BATCH_LIMIT = 1000;

  private final WorklogManager myWorklogManager;
  private final PermissionManager myPermissionManager;
  private final JiraDurationUtils myJiraDurationUtils;

  public WorklogItemType(WorklogManager worklogManager, PermissionManager permissionManager) {
    myWorklogManager = worklogManager;
    myPermissionManager = permissionManager;
    // The duration formatter is fetched from ComponentAccessor once, at construction, for use in
    // getDisplayText.
    myJiraDurationUtils = ComponentAccessor.getComponent(JiraDurationUtils.class);
  }

  @Override
  @Nullable
  public Worklog accessItem(@NotNull ItemIdentity itemId) {
    if (!CoreIdentities.isWorklog(itemId)) {
      return null;
    }
    return myWorklogManager.getById(itemId.getLongId());
  }

  @Override
  public void accessItems(Collection<ItemIdentity> itemIdentities, BiConsumer<ItemIdentity, Worklog> consumer) {
    // Non-worklog identities are dropped and ids go into a set, so duplicates are fetched only
    // once.
    Set<Long> worklogIds = itemIdentities.stream()
      .filter(CoreIdentities::isWorklog)
      .map(ItemIdentity::getLongId)
      .collect(Collectors.toSet());

    // Below the limit a single call fetches everything; at exactly 1000 the else branch still
    // sends one chunk.
    if (worklogIds.size() < JIRA_WORK_LOG_BATCH_LIMIT) {
      Set<Worklog> worklogs = myWorklogManager.getWorklogsForIds(worklogIds);
      // Identities given to the consumer are rebuilt from each worklog, and ids with no worklog
      // get no callback.
      worklogs.forEach(w -> consumer.accept(CoreIdentities.worklog(w), w));
    } else { // we have to make several API calls :(
      // The set is copied to a list so it can be partitioned: 2500 ids become chunks of 1000, 1000
      // and 500, one call each.
      Lists.partition(new ArrayList<>(worklogIds),JIRA_WORK_LOG_BATCH_LIMIT)
        .forEach(chunk -> {
          Set<Worklog> worklogs = myWorklogManager.getWorklogsForIds(new HashSet<>(chunk));
          worklogs.forEach(w -> consumer.accept(CoreIdentities.worklog(w), w));
        });
    }
  }

  @Override
  public boolean isVisible(@NotNull Worklog item, @Nullable ApplicationUser user) {
    // Checked against the worklog's issue for the given user.
    return myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, item.getIssue(), user);
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Worklog item, @NotNull String field, ExprFieldContext context) {
    switch (field) {
    case "author":
      // Authors are returned as user identities built from their keys, not as names.
      return ExprValue.of(CoreIdentities.user(item.getAuthorKey()));
    case "updateauthor":
      return ExprValue.of(CoreIdentities.user(item.getUpdateAuthorKey()));
    case "created":
      return ExprValue.of(item.getCreated());
    case "updated":
      return ExprValue.of(item.getUpdated());
    case "comment":
      return ExprValue.of(item.getComment());
    case "startdate":
      return ExprValue.of(item.getStartDate());
    case "timespent":
      Long timeSpent = item.getTimeSpent();
      if (timeSpent != null) {
        // Time spent is in seconds, as getDisplayText's formatting also assumes; multiplying by
        // 1000 gives milliseconds, so 90 becomes 90000. A null stays null.
        timeSpent = timeSpent * 1000;
      }
      return ExprValue.of(timeSpent);
    }
    return SpecialExprValue.UNDEFINED;
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull Worklog item) {
    // Uses Jira's default locale rather than any user's locale.
    Locale locale = JiraConfigurationCache.getJiraDefaultLocale();
    String duration = JiraFieldUtils.formatDurationSeconds(myJiraDurationUtils, item.getTimeSpent(), locale);
    // A null or empty formatted duration falls back to "0m" before going into the localized
    // description along with the author's display name.
    return JiraI18n.create(locale, null).getText("s.ext.type.worklog.description",item.getAuthorObject().getDisplayName(), duration != null && !duration.isEmpty() ? duration : "0m");
  }
}
