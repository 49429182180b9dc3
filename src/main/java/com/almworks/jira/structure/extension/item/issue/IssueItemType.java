/*
 * Exposes Jira issues as structure items: it turns item identities into Issue objects, decides
 * which issues a user can see and which no longer exist, and builds dummy, created or updated
 * issues through operation objects that the plugin helper instantiates on each call. Expression
 * fields go through getField: a switch handles special names, and every other name goes to
 * getIssueField. getIssueField resolves field information, falls back to a custom field looked up
 * by name, reads the value through the field's access and format supports, and for custom fields
 * can fall back to the field type's own value turned into text. Values that are loaded as items
 * (sub-tasks, change histories, item-based fields) are passed to
 * LoaderCacheAccessor.considerItemCaching with the caller's context. Change histories can also be
 * loaded in bulk for many issues with a single ChangeGroup query.
 */
package com.almworks.jira.structure.extension.item.issue;

import com.almworks.integers.AbstractLongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.BulkAccessibleItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.CreatableItemType;
import com.almworks.jira.structure.api.item.DeadItemsCheckingItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.item.UpdatableItemType;
import com.almworks.jira.structure.api.row.DummyRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.ExtendedValueExprVisitor;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.extension.attribute.OfBizSourceHelper;
import com.almworks.jira.structure.extension.field.AccessSupport;
import com.almworks.jira.structure.extension.field.CustomFieldResolver;
import com.almworks.jira.structure.extension.field.FieldInformation;
import com.almworks.jira.structure.extension.field.FieldInformationProvider;
import com.almworks.jira.structure.extension.field.IssueFieldContext;
import com.almworks.jira.structure.extension.field.ValueFormatSupport;
import com.almworks.jira.structure.extension.item.ExprEnabledStructureItemType;
import com.almworks.jira.structure.util.ValueTextConverter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;

public class IssueItemType implements StructureItemType<Issue>, CreatableItemType, UpdatableItemType,
  BulkAccessCheckingItemType, DeadItemsCheckingItemType,
  ExprEnabledStructureItemType<Issue>, BulkAccessibleItemType<Issue>
{
  private final IssueManager myIssueManager;
  private final PermissionManager myPermissionManager;
  private final StructurePluginHelper myHelper;
  private final ForestAccessCache myForestAccessCache;
  private final FieldInformationProvider myFieldInformationProvider;
  private final FieldManager myFieldManager;
  private final ValueTextConverter myValueTextConverter;
  private final CustomFieldResolver myCustomFieldResolver;
  private final ChangeHistoryManager myChangeHistoryManager;
  private final UserManager myUserManager;
  private final OfBizSourceHelper myHistorySourceHelper;

  public IssueItemType(
    IssueManager issueManager,
    PermissionManager permissionManager,
    StructurePluginHelper helper,
    ForestAccessCache forestAccessCache,
    FieldInformationProvider fieldInformationProvider,
    FieldManager fieldManager,
    ValueTextConverter valueTextConverter,
    CustomFieldResolver customFieldResolver, ChangeHistoryManager changeHistoryManager,
    UserManager userManager,
    OfBizDelegator ofBizDelegator) {
    myIssueManager = issueManager;
    myPermissionManager = permissionManager;
    myHelper = helper;
    myForestAccessCache = forestAccessCache;
    myFieldInformationProvider = fieldInformationProvider;
    myFieldManager = fieldManager;
    myValueTextConverter = valueTextConverter;
    myCustomFieldResolver = customFieldResolver;
    myChangeHistoryManager = changeHistoryManager;
    myUserManager = userManager;
    // Reads the ChangeGroup entity keyed by id; only bulkGetField uses it.
    myHistorySourceHelper = new OfBizSourceHelper(ofBizDelegator, "ChangeGroup", "id");
  }

  @Override
  public Issue accessItem(@NotNull ItemIdentity itemId) {
    // Non-issue identities and the NEW_ISSUE placeholder id, which stands for an issue still to be
    // created, both yield null without a lookup.
    if (!CoreIdentities.isIssue(itemId) || itemId.getLongId() == CoreIdentities.NEW_ISSUE.getLongId())
      return null;
    return myIssueManager.getIssueObject(itemId.getLongId());
  }

  @Override
  public void accessItems(Collection<ItemIdentity> itemIdentities, BiConsumer<ItemIdentity, Issue> consumer) {
    // Non-issue identities are dropped before one batch lookup.
    List<Long> issueIds = itemIdentities.stream()
      .filter(CoreIdentities::isIssue)
      .map(ItemIdentity::getLongId)
      .collect(Collectors.toList());
    List<Issue> issues = myIssueManager.getIssueObjects(issueIds);
    // The consumer receives identities rebuilt from each returned issue rather than the input
    // identities, so which identities get a callback depends on what getIssueObjects returns.
    issues.forEach(issue -> consumer.accept(CoreIdentities.issue(issue), issue));
  }

  @Override
  public boolean isVisible(@NotNull Issue issue, @Nullable ApplicationUser user) {
    // Visibility means having BROWSE_PROJECTS on the issue; a null user is passed through to the
    // permission manager unchanged.
    return myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user);
  }

  public boolean isStructurableByItemPermissions(Issue issue, ApplicationUser user) {
    // A null issue gives false without consulting the helper.
    return issue != null && myHelper.isIssueEditable(issue, user);
  }

  @Override
  public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity,
    final ItemIdentitySet inaccessibleCollector)
  {
    // Only issue-typed ids are examined, and items of other types are left out.
    LongSizedIterable issues = items.longIds("com.almworks.jira.structure:type-issue");
    // The placeholder id is removed only when the returned view is a writable set, so that
    // "create" rows are never reported as inaccessible.
    if (issues instanceof WritableLongSet)
      ((WritableLongSet) issues).remove(CoreIdentities.NEW_ISSUE.getLongId()); // special value meaning "create an issue"
    // Each id the cache reports as invisible is wrapped back into an issue identity;
    // overrideSecurity is forwarded as given.
    myForestAccessCache.collectInvisibleIssues(issues, user, overrideSecurity, new AbstractLongCollector() {
      @Override
      public void add(long value) {
        inaccessibleCollector.add(CoreIdentities.issue(value));
      }
    });
  }

  @Override
  public StructureRow createDummyRow(long rowId, long semantics, Map<String, Object> values, ErrorCollection errors)
    throws StructureException
  {
    // A new CreateIssueOp builds an unsaved issue from the values; when it returns null no row is
    // produced.
    Issue issue = myHelper.instantiate(CreateIssueOp.class).dummyIssue(values, errors);
    if (issue == null) return null;
    // The row carries NEW_ISSUE as its identity, which accessItem and filterInaccessible both
    // treat as a placeholder.
    return new DummyRow(rowId, CoreIdentities.NEW_ISSUE, semantics, issue);
  }

  @Override
  public ItemIdentity createItem(Map<String, Object> values, ErrorCollection errors) throws StructureException {
    return myHelper.instantiate(CreateIssueOp.class).process(values, errors);
  }

  @Override
  public void updateItem(ItemIdentity item, Map<String, Object> values, ErrorCollection errors) throws StructureException {
    myHelper.instantiate(UpdateIssueOp.class).process(item, values, errors);
  }

  @Override
  public void filterDead(ItemIdentitySet items, ItemIdentitySet deadCollector) {
    // Each issue id costs one getIssueObject call, and a null result marks the issue as dead.
    for (LongIterator it : items.longIds("com.almworks.jira.structure:type-issue")) {
      long issueId = it.value();
      if (myIssueManager.getIssueObject(issueId) == null)
        deadCollector.add(CoreIdentities.issue(issueId));
    }
  }

  @Override
  @NotNull
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Issue issue, @NotNull String field, ExprFieldContext context) {
    // hard-coded cases for special field names like ~created
    switch (field) {
      case "key":
        return ExprValue.of(issue.getKey());
      case "issubtask":
        return ExprValue.of(issue.isSubTask());
      case "votes":
        return ExprValue.of(issue.getVotes());
      case "watches":
        return ExprValue.of(issue.getWatches());
      case "created":
        return ExprValue.of(issue.getCreated());
      case "updated":
        return ExprValue.of(issue.getUpdated());
      case "resolutiondate":
        return ExprValue.of(issue.getResolutionDate());
      case "url":
        // Builds the browse link from the base URL and the key; for key ABC-1 the path ends in
        // /browse/ABC-1.
        return ExprValue.of(StructureUtil.getBaseUrl() + "/browse/" + issue.getKey());

      case "subtasks": {
        // Copies the sub-tasks into a list so they can be streamed and passed to caching together
        // with their identities.
        List<Issue> subtasks = new ArrayList<>(issue.getSubTaskObjects());
        // We are using collection-based approach of loading the sub-tasks, not item-centric, therefore we need to
        // check each item in collection if it was important for us to load it.
        List<ItemIdentity> itemIds = subtasks.stream().map(CoreIdentities::issue).collect(Collectors.toList());
        LoaderCacheAccessor.considerItemCaching(subtasks, itemIds, context);

        // The expression value is the list of sub-task identities, not the Issue objects
        // themselves.
        return ExtendedValueExprVisitor.toExprValue(itemIds);
      }

      case "parent":
        // An issue without a parent id gives ExprValue.of(null) rather than UNDEFINED.
        return ExprValue.of(issue.getParentId() == null ? null : CoreIdentities.issue(issue.getParentId()));

      case "history": {
        List<ChangeHistory> histories = myChangeHistoryManager.getChangeHistories(issue);
        // As we load the history changes in a collection-based loading, we check every time if the requested
        // information should be cached from the caching settings.
        List<ItemIdentity> historyIds = histories.stream().map(CoreIdentities::changeHistoryGroup).collect(Collectors.toList());
        LoaderCacheAccessor.considerItemCaching(histories, historyIds, context);
        // Returns every change group of the issue as a list of change-history identities.
        return ExtendedValueExprVisitor.toExprValue(historyIds);
      }
    }
    return getIssueField(issue, field, context);
  }

  @Override
  public boolean bulkGetField(@NotNull Collection<ItemIdentity> itemIdentities, @NotNull String fieldName,
    @NotNull ExprFieldContext exprFieldContext, @NotNull BiConsumer<ItemIdentity, ExprValue> valueConsumer)
  {
    // For any other field it returns false, so the caller falls back to per-item getField; true
    // means history values were delivered through the consumer.
    if (!"history".equals(fieldName)){
      return false;
    }

    // A Set removes duplicate issue ids before the IN query.
    Set<Long> issueIds = itemIdentities.stream()
            .filter(CoreIdentities::isIssue)
            .map(ItemIdentity::getLongId)
            .collect(Collectors.toSet());

    // One query over the issue column covers all requested issues; an issue with no change groups
    // gets no callback at all.
    EntityCondition condition = new EntityExpr("issue", EntityOperator.IN, issueIds);
    myHistorySourceHelper.iterateOver(condition, gv -> {
      ChangeHistory changeHistory = new ChangeHistory(gv, myIssueManager, myUserManager);
      ItemIdentity itemIdentity = CoreIdentities.changeHistoryGroup(changeHistory);
      LoaderCacheAccessor.considerItemCaching(changeHistory, itemIdentity, exprFieldContext);

      // The consumer is called once per change group, so one issue can receive many
      // single-identity values instead of the list that getField returns.
      valueConsumer.accept(CoreIdentities.issue(changeHistory.getIssueId()),
          ExprValue.of(itemIdentity));
    });

    return true;
  }

  @NotNull
  private ExprValue getIssueField(@NotNull Issue issue, @NotNull String exprFieldName, @NotNull ExprFieldContext context) {
    // find out field information
    String fieldId = ExprExecutorUtil.convertExprFieldNameToFieldId(exprFieldName);
    FieldInformation<?> information = myFieldInformationProvider.getFieldInformation(fieldId);
    if (information == null) {
      Long customFieldId = myCustomFieldResolver.getCustomField(exprFieldName, issue);
      // A name that matches neither a known field nor a custom field yields UNDEFINED rather than
      // an empty value.
      if (customFieldId == null) return SpecialExprValue.UNDEFINED;
      information = myFieldInformationProvider.getFieldInformation(customFieldId);
      // The field id is rewritten to the custom field form, for example id 10010 becomes
      // customfield_10010, so FieldManager can find the field.
      fieldId = "customfield_" + customFieldId;
    }

    // get field value
    Field field = myFieldManager.getField(fieldId);
    // This gives null when information, the field or either support is missing, which triggers the
    // custom field fallback below.
    Object fieldValue = getFieldValue(information, field, issue, context);

    // if no value is obtained, we can be dealing with a collection (multi-select list, for example) or text field
    // in which case we return any value(text) supported by a CFT
    if (fieldValue == null && field instanceof CustomField) {
      CustomField customField = (CustomField) field;
      CustomFieldType<?, ?> type = customField.getCustomFieldType();
      Object value = type.getValueFromIssue(customField, issue);
      // The raw value from the field type is converted; a value that is still null ends up as an
      // empty expression value.
      fieldValue = collectionOrTextValue(type, value);
    }
    return ExtendedValueExprVisitor.toExprValue(fieldValue);
  }

  /**
   * Works recursively: null stays null, a collection becomes a list of its converted non-null
   * elements (nested collections are converted too), and any other value becomes text from the
   * converter; for example [optA, null, optB] gives [text(optA), text(optB)].
   */
  private Object collectionOrTextValue(CustomFieldType<?, ?> customFieldType, Object value) {
    if (value == null)
      return null;
    if (value instanceof Collection) {
      @SuppressWarnings("unchecked")
      Collection<Object> values = (Collection<Object>) value;
      return values.stream().filter(Objects::nonNull).map(v -> collectionOrTextValue(customFieldType, v))
        .collect(Collectors.toList());
    }
    return myValueTextConverter.getText(customFieldType, value, null);
  }

  /**
   * The type parameter ties the access support and the format support to the same raw value type
   * T.
   */
  private <T> Object getFieldValue(FieldInformation<T> information, Field field, Issue issue, ExprFieldContext context) {
    if (information == null || field == null)
      return null;
    AccessSupport<T> accessSupport = information.getAccessSupport();
    ValueFormatSupport<T> valueFormatSupport = information.getValueFormatSupport();
    if (accessSupport == null || valueFormatSupport == null)
      return null;

    // Wraps the expression context so that access support can read the time zone from it.
    T value = accessSupport.getIssueValue(issue, field, new ExprFieldBasedIssueFieldContext(context));
    Object valueInValueFormat = valueFormatSupport.convert(value);
    // Only item-based formats are offered for caching, with both the raw and the converted value.
    if (valueFormatSupport.isItemBased()) {
      LoaderCacheAccessor.considerItemCaching(value, valueInValueFormat, context);
    }
    return valueInValueFormat;
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull Issue item) {
    return item.getKey();
  }

  /**
   * Adapts an ExprFieldContext to IssueFieldContext by exposing only its time zone.
   */
  private static class ExprFieldBasedIssueFieldContext implements IssueFieldContext {
    private final ExprFieldContext myExprFieldContext;

    ExprFieldBasedIssueFieldContext(ExprFieldContext exprFieldContext) {
      myExprFieldContext = exprFieldContext;
    }

    @Override
    public TimeZone getTimeZone() {
      return myExprFieldContext.getTimeZone();
    }
  }
}
