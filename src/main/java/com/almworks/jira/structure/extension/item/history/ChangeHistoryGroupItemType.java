/*
 * Exposes Jira change groups, each one user's set of changes to an issue at one time, as Structure
 * items. A single lookup goes through ChangeHistoryManager, while a bulk lookup reads ChangeGroup
 * rows by id through an OfBizSourceHelper and wraps each row in a ChangeHistory. A group is
 * visible only when its issue exists and the user has BROWSE_PROJECTS on it. The expression fields
 * map several aliases onto author, time, issue and the group's change items. The change items are
 * read from ChangeItem rows whose "group" column matches and are returned as item identities.
 */
package com.almworks.jira.structure.extension.item.history;

import com.almworks.jira.structure.api.i18n.JiraI18n;
import com.almworks.jira.structure.api.item.BulkAccessibleItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.extension.attribute.OfBizSourceHelper;
import com.almworks.jira.structure.extension.item.ExprEnabledStructureItemType;
import com.almworks.jira.structure.util.JiraConfigurationCache;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;

public class ChangeHistoryGroupItemType implements StructureItemType<ChangeHistory>, ExprEnabledStructureItemType<ChangeHistory>, BulkAccessibleItemType<ChangeHistory> {
  private final ChangeHistoryManager myChangeHistoryManager;
  private final OfBizSourceHelper mySourceHelper;
  /**
   * Both helpers look rows up by the "id" column: one over the ChangeGroup table for groups, the
   * other over the ChangeItem table for the items inside them.
   */
  private final OfBizSourceHelper myItemsSourceHelper;
  private final IssueManager myIssueManager;
  private final UserManager myUserManager;
  private final DateTimeFormatter myDateTimeFormatter;
  private final PermissionManager myPermissionManager;

  public ChangeHistoryGroupItemType(ChangeHistoryManager changeHistoryManager,
      OfBizDelegator ofBizDelegator, IssueManager issueManager, UserManager userManager, DateTimeFormatterFactory formatterFactory, PermissionManager permissionManager)
  {
    myChangeHistoryManager = changeHistoryManager;
    mySourceHelper = new OfBizSourceHelper(ofBizDelegator, "ChangeGroup", "id");
    myItemsSourceHelper = new OfBizSourceHelper(ofBizDelegator, "ChangeItem", "id");
    myIssueManager = issueManager;
    myUserManager = userManager;
    // The formatter is fixed to DATE style once here, and getDisplayText applies the locale on
    // each call.
    myDateTimeFormatter = formatterFactory.formatter().withStyle(DateTimeStyle.DATE);
    myPermissionManager = permissionManager;
  }

  @Nullable
  @Override
  public ChangeHistory accessItem(@NotNull ItemIdentity itemId) {
    // Identities of any other kind give null without a lookup.
    if(CoreIdentities.isChangeHistoryGroup(itemId)) {
      return myChangeHistoryManager.getChangeHistoryById(itemId.getLongId());
    }
    return null;
  }

  @Override
  public void accessItems(Collection<ItemIdentity> itemIdentities, BiConsumer<ItemIdentity, ChangeHistory> consumer) {
    // Identities that are not change groups are dropped. The consumer is called once for each row
    // that is found, so an id with no row produces no callback. The identity passed to the
    // consumer is rebuilt from the loaded ChangeHistory rather than reused from the request.
    List<Long> idsList = itemIdentities.stream()
        .filter(CoreIdentities::isChangeHistoryGroup)
        .map(ItemIdentity::getLongId)
        .collect(Collectors.toList());
    mySourceHelper.iterateOver(idsList, gv -> {
      ChangeHistory changeHistory = new ChangeHistory(gv, myIssueManager, myUserManager);
      consumer.accept(CoreIdentities.changeHistoryGroup(changeHistory), changeHistory);
    });
  }

  @Override
  public boolean isVisible(@NotNull ChangeHistory item, @Nullable ApplicationUser user) {
    // If the issue is missing, the group is hidden from every user, including a null user.
    Issue issue = myIssueManager.getIssueObject(item.getIssueId());
    return issue != null && myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user);
  }

  @Override
  public @NotNull ExprValue getField(@NotNull ItemIdentity itemId, @NotNull ChangeHistory item, @NotNull String field, @NotNull ExprFieldContext context) {
    switch(field) {
      case "author":
        return ExprValue.of(CoreIdentities.user(item.getAuthorKey()));
      case "time":
      case "timeperformed":
      case "timestamp":
        return ExprValue.of(item.getTimePerformed());
      case "item":
      case "changeditem":
      case "issue":
      case "changedissue":
        return ExprValue.of(CoreIdentities.issue(item.getIssueId()));
      case "changes":
      case "changeitems":
        return collectChanges(item, context);
      default:
        // Unknown field names give UNDEFINED rather than an error.
        return SpecialExprValue.UNDEFINED;
    }
  }

  @Override
  public boolean bulkGetField(
      @NotNull Collection<ItemIdentity> itemIdentities,
      @NotNull String field,
      @NotNull ExprFieldContext context,
      @NotNull BiConsumer<ItemIdentity, ExprValue> consumer)
  {
    // Returning false tells the caller that this field was not handled in bulk.
    if (!"changes".equals(field) && !"changeitems".equals(field)) {
      return false;
    }
    // A set removes duplicate group ids before they go into the IN condition.
    Set<Long> changeIds = itemIdentities.stream()
        .filter(CoreIdentities::isChangeHistoryGroup)
        .map(ItemIdentity::getLongId)
        .collect(Collectors.toSet());
    // One IN query loads the change items of all requested groups, instead of one query per group
    // as collectChanges does.
    EntityCondition condition = new EntityExpr("group", EntityOperator.IN, changeIds);
    myItemsSourceHelper.iterateOver(condition, gv -> {
      ChangeHistoryItem item = new ChangeHistoryItem(gv);
      ItemIdentity itemIdentity = CoreIdentities.changeHistoryItem(item.getId());
      LoaderCacheAccessor.considerItemCaching(item, itemIdentity, context);
      // The consumer gets one call per change item, each carrying a single identity rather than an
      // array. A group with three items gets three calls, and a group with no items gets none.
      consumer.accept(CoreIdentities.changeHistoryGroup(item.getGroup()), ExprValue.of(itemIdentity));
    });
    return true;
  }

  private @NotNull ExprValue collectChanges(@NotNull ChangeHistory item, @NotNull ExprFieldContext context) {
    // This matches the rows of one group only. A group with no items yields an empty array, not
    // UNDEFINED.
    EntityCondition condition = new EntityExpr("group", EntityOperator.EQUALS, item.getId());
    List<ExprValue> values = new ArrayList<>();
    myItemsSourceHelper.iterateOver(condition, gv -> {
      ChangeHistoryItem chi = new ChangeHistoryItem(gv);
      ItemIdentity itemIdentity = CoreIdentities.changeHistoryItem(chi.getId());
      // Each item is handed to LoaderCacheAccessor.considerItemCaching together with its identity
      // before only the identity is returned.
      LoaderCacheAccessor.considerItemCaching(chi, itemIdentity, context);
      values.add(ExprValue.of(itemIdentity));
    });
    return ArrayExprValue.wrap(values);
  }

  @Override
  public @Nullable String getDisplayText(@NotNull ChangeHistory item) {
    // The Jira default locale is used for both the date format and the message, and no user is
    // passed to JiraI18n.
    Locale defaultLocale = JiraConfigurationCache.getJiraDefaultLocale();
    DateTimeFormatter formatter = myDateTimeFormatter.withLocale(defaultLocale);
    return JiraI18n.create(defaultLocale, null)
        .getText("s.ext.type.change.group.description", formatter.format(item.getTimePerformed()));
  }
}
