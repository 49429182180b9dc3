/*
 * Exposes single ChangeItem rows as Structure items and turns their old and new values into typed
 * expression values. Rows are read by id through an OfBizSourceHelper. Visibility walks from the
 * item to its group through ChangeHistoryManager, then to the issue, and checks BROWSE_PROJECTS.
 * For "from" and "to", a LoadRequest keyed on field, raw value and text goes through the context's
 * cache accessor into load. load fetches the FieldInformation, cached under a FieldRequest, and
 * load0 parses the value with HistorySupport and converts it with ValueFormatSupport. The stored
 * text is the fallback when either support is missing.
 */
package com.almworks.jira.structure.extension.item.history;

import com.almworks.jira.structure.api.i18n.JiraI18n;
import com.almworks.jira.structure.api.item.BulkAccessibleItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.ExtendedValueExprVisitor;
import com.almworks.jira.structure.expr.value.NumberExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.extension.attribute.OfBizSourceHelper;
import com.almworks.jira.structure.extension.field.FieldInformation;
import com.almworks.jira.structure.extension.field.FieldInformationProvider;
import com.almworks.jira.structure.extension.field.HistorySupport;
import com.almworks.jira.structure.extension.field.ValueFormatSupport;
import com.almworks.jira.structure.extension.item.ExprEnabledStructureItemType;
import com.almworks.jira.structure.util.JiraConfigurationCache;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.ofbiz.core.entity.GenericValue;

public class ChangeHistoryItemItemType
    implements StructureItemType<ChangeHistoryItem>, ExprEnabledStructureItemType<ChangeHistoryItem>,
    BulkAccessibleItemType<ChangeHistoryItem> {

  private final FieldInformationProvider myFieldInformationProvider;
  private final OfBizSourceHelper mySourceHelper;
  private final CustomFieldManager myCustomFieldManager;
  private final ChangeHistoryManager myChangeHistoryManager;
  private final IssueManager myIssueManager;
  private final PermissionManager myPermissionManager;

  public ChangeHistoryItemItemType(
      FieldInformationProvider fieldInformationProvider,
      OfBizDelegator ofBizDelegator,
      CustomFieldManager customFieldManager,
      ChangeHistoryManager changeHistoryManager,
      IssueManager issueManager,
      PermissionManager permissionManager)
  {
    myFieldInformationProvider = fieldInformationProvider;
    mySourceHelper = new OfBizSourceHelper(ofBizDelegator, "ChangeItem", "id");
    myCustomFieldManager = customFieldManager;
    myChangeHistoryManager = changeHistoryManager;
    myIssueManager = issueManager;
    myPermissionManager = permissionManager;
  }

  @Override
  public @Nullable ChangeHistoryItem accessItem(@NotNull ItemIdentity itemId) {
    if (CoreIdentities.isChangeHistoryItem(itemId)) {
      // A missing row gives null.
      GenericValue gv = mySourceHelper.findById(itemId.getLongId());
      return gv == null ? null : new ChangeHistoryItem(gv);
    }
    return null;
  }

  @Override
  public void accessItems(
      Collection<ItemIdentity> itemIdentities,
      BiConsumer<ItemIdentity, ChangeHistoryItem> consumer)
  {
    List<Long> primaryKeys = itemIdentities.stream()
        .filter(CoreIdentities::isChangeHistoryItem)
        .map(ItemIdentity::getLongId)
        .collect(Collectors.toList());
    // The consumer is called once per row found, with the identity rebuilt from the row's id.
    mySourceHelper.iterateOver(primaryKeys, gv -> {
      ChangeHistoryItem item = new ChangeHistoryItem(gv);
      consumer.accept(CoreIdentities.changeHistoryItem(item.getId()), item);
    });
  }

  @Override
  public boolean isVisible(@NotNull ChangeHistoryItem item, @Nullable ApplicationUser user) {
    // If either the group or its issue is missing, the item is hidden.
    ChangeHistory group = myChangeHistoryManager.getChangeHistoryById(item.getGroup());
    Issue issue = group == null ? null : myIssueManager.getIssueObject(group.getIssueId());
    return issue != null && myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user);
  }

  @Override
  public @NotNull ExprValue getField(
      @NotNull ItemIdentity itemId,
      @NotNull ChangeHistoryItem item,
      @NotNull String field,
      @NotNull ExprFieldContext context)
  {
    switch (field) {
      case "field":
        // The name is reported in its dereferencing form, so "Fix Version" becomes "fixversions";
        // other names pass through unchanged.
        return ExprValue.of(historyNameToDereferencingName(item.getField()));
      case "from":
        // The cache key is the whole field/value/text triple, so items that changed the same field
        // to the same stored value can reuse one load.
        return context.getCacheAccessor().getCached(
            new LoadRequest(item.getField(), item.getFrom(), item.getFromText()),
            r -> load(r, context)
        );
      case "fromtext":
        return ExprValue.of(item.getFromText());
      case "to":
        return context.getCacheAccessor().getCached(
            new LoadRequest(item.getField(), item.getTo(), item.getToText()),
            r -> load(r, context)
        );
      case "totext":
        return ExprValue.of(item.getToText());
      case "changegroup":
        return ExprValue.of(CoreIdentities.changeHistoryGroup(item.getGroup()));
      case "incremental":
        // This yields TRUE only when field information is found and its history support is
        // incremental. Otherwise it yields UNDEFINED, never a false number. A null history support
        // also ends in UNDEFINED, because Optional.map turns null into empty.
        return context.getCacheAccessor().getCached(new FieldRequest(item.getField()),
                r -> getFieldInformation(r.getField())).map(FieldInformation::getHistorySupport)
            .filter(HistorySupport::isIncremental).<ExprValue>map(x -> NumberExprValue.TRUE)
            .orElse(SpecialExprValue.UNDEFINED);
      default:
        return SpecialExprValue.UNDEFINED;
    }
  }

  private ExprValue load(LoadRequest loadRequest, ExprFieldContext context) {
    // Field information is cached by field name alone, so values of one field can share a single
    // lookup.
    Optional<FieldInformation<?>> info = context.getCacheAccessor()
            .getCached(new FieldRequest(loadRequest.getField()), r -> getFieldInformation(r.getField()));

    // Absent information becomes null, which sends load0 down the plain-text path.
    return load0(loadRequest.getValue(), loadRequest.getString(), info.orElse(null), context);
  }

  private <T> ExprValue load0(String value, String string, FieldInformation<T> info, ExprFieldContext context) {
    HistorySupport<T> historySupport = info == null ? null : info.getHistorySupport();
    ValueFormatSupport<T> valueFormatSupport = info == null ? null : info.getValueFormatSupport();

    // Without both supports the display string is preferred, with the raw value used only when the
    // string is null or empty. For example, value "3" with string "In Progress" gives "In
    // Progress", and value "3" with string "" gives "3".
    if (historySupport == null || valueFormatSupport == null) {
      return StringUtils.isEmpty(string) ? ExprValue.of(value) : ExprValue.of(string);
    }

    T fieldValue = historySupport.readHistoryValue(value, string, context::getTimeZone);
    if (fieldValue == null) {
      // When the stored value cannot be read as a field value, the result is the text if fallback
      // is allowed and UNDEFINED otherwise.
      return historySupport.isFallbackAllowed() ? ExprValue.of(string) : SpecialExprValue.UNDEFINED;
    }

    Object formattedValue = valueFormatSupport.convert(fieldValue);

    // Only item-based formats hand the parsed and converted pair to considerItemCaching.
    if (valueFormatSupport.isItemBased()) {
      LoaderCacheAccessor.considerItemCaching(fieldValue, formattedValue, context);
    }

    // The multi-valued path applies only when conversion produced a Collection. It is copied into
    // a list so that null entries can be replaced.
    if (historySupport.isMultiValued() && formattedValue instanceof Collection) {
      List<Object> values = new ArrayList<>((Collection<?>) formattedValue);

      // Unresolved values are filled from the comma-separated history text, if fallback is allowed
      String[] strings = string != null && historySupport.isFallbackAllowed() ? string.split(", ") : null;
      // Gaps are filled by position. For example, values [A, null, C] with the text "a, b, c"
      // become [A, "b", C]. A null beyond the end of the split text stays null.
      for (int i = 0; i < values.size(); i++) {
        if (values.get(i) == null && strings != null && strings.length > i) {
          values.set(i, strings[i]);
        }
      }

      return ExtendedValueExprVisitor.toExprValue(values);
    } else {
      return ExtendedValueExprVisitor.toExprValue(formattedValue);
    }
  }

  private Optional<FieldInformation<?>> getFieldInformation(String field) {
    // The lookup first tries the mapped field id, e.g. "Fix Version" becomes "fixVersions".
    // Failing that, it tries custom fields with that display name, taking the lowest numeric id
    // when several share the name. When no custom field matches, null is passed to the provider.
    FieldInformation<?> info = myFieldInformationProvider.getFieldInformation(historyNameToFieldId(field));
    if (info == null) {
      Long longId = myCustomFieldManager
              .getCustomFieldObjectsByName(field).stream().map(CustomField::getIdAsLong).sorted().findFirst()
              .orElse(null);
      info = myFieldInformationProvider.getFieldInformation(longId);
    }
    return Optional.ofNullable(info);
  }

  // Maps field names used in change history to field ids
  private String historyNameToFieldId(String fieldName) {
    switch (fieldName) {
      case "Version":
        return "versions";
      case "Fix Version":
        return "fixVersions";
      case "Component":
        return "components";
      case "Attachment":
        return "attachment";
      default:
        return fieldName;
    }
  }

  /**
   * This produces the name reported by the "field" expression field and used in display text.
   * Unlike historyNameToFieldId, "Version" maps to "affectedversions" and "Attachment" is left
   * unchanged.
   */
  private String historyNameToDereferencingName(String fieldName) {
    switch (fieldName) {
      case "Version":
        return "affectedversions";
      case "Fix Version":
        return "fixversions";
      case "Component":
        return "components";
      default:
        return fieldName;
    }
  }

  @Override
  public @Nullable String getDisplayText(@NotNull ChangeHistoryItem item) {
    // Field information is looked up directly here, not through an expression cache.
    boolean incremental = getFieldInformation(item.getField()).map(FieldInformation::getHistorySupport)
        .filter(HistorySupport::isIncremental).isPresent();
    // An empty new text is read as a removal and shows the old text with "-=". Otherwise the new
    // text is shown with "+=" for incremental fields or an arrow for other fields. For example,
    // removing "1.0" from Fix Version gives "fixversions", "-=", "1.0".
    boolean exclusion = StringUtils.isEmpty(item.getToText());
    String sign = exclusion ? "-=" : incremental ? "+=" : "\u2192";
    String value = exclusion ? item.getFromText() : item.getToText();
    return JiraI18n.create(JiraConfigurationCache.getJiraDefaultLocale(), null)
        .getText(
            "s.ext.type.change.item.description",
            historyNameToDereferencingName(item.getField()),
            sign,
            value);
  }

  /**
   * Cache key for field-information lookups, so that equality depends only on the field name.
   */
  private static class FieldRequest {
    private final String myField;

    FieldRequest(String field) {
      myField = field;
    }

    public String getField() {
      return myField;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      FieldRequest that = (FieldRequest) o;
      return Objects.equals(myField, that.myField);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myField);
    }
  }

  /**
   * Cache key for value loads, compared on all three parts, so the same raw value with a different
   * text gets its own entry.
   */
  private static class LoadRequest {
    private final String myField;
    private final String myValue;
    private final String myString;

    LoadRequest(String field, String value, String string) {
      myField = field;
      myValue = value;
      myString = string;
    }

    public String getField() {
      return myField;
    }

    public String getValue() {
      return myValue;
    }

    public String getString() {
      return myString;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      LoadRequest that = (LoadRequest) o;
      return Objects.equals(myField, that.myField) &&
          Objects.equals(myValue, that.myValue) &&
          Objects.equals(myString, that.myString);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myField, myValue, myString);
    }
  }
}
