/*
 * Builds loaders that give issue fields as HTML strings. createAttributeLoader maps the spec to a
 * field id and picks one of three loaders. Duration fields, found in a shared accessor table or as
 * an Epic Sum Up time custom field, format milliseconds per user locale. User fields derive HTML
 * from the USER-format value of the same spec. Other fields get a FieldLoader that renders through
 * Jira's column layout. getContextDependencies guesses which context parameters a field's
 * rendering depends on, and FieldLoader uses that result to decide whether a blank value expires.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.IssueAttributeLoader;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.integration.EpicSumUpIntegration;
import com.almworks.jira.structure.integration.servicedesk.ServiceDeskIntegration;
import com.almworks.jira.structure.integration.servicedesk.ServiceDeskIntegrationSupplier;
import com.almworks.jira.structure.integration.servicedesk.ServiceDeskUtils;
import com.almworks.jira.structure.util.JiraConfigurationCache;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.AttributeUtil;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItemImpl;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.servicedesk.api.requesttype.RequestType;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueFieldRenderingProvider implements AttributeLoaderProvider {
  /**
   * Used only when the spec carries a true "excel" param; it replaces the empty map passed to
   * field rendering, with all three flags set to true.
   */
  public static final Map<String, Object> EXCEL_RICH_TEXT_RENDER_PARAMS =
    ImmutableMap.<String, Object>of("textOnly", true, "readOnly", true, "nolink", true);
  /**
   * The first %s takes the request type icon HTML and the second takes the HTML-encoded request
   * type name.
   */
  private static final String JSD_REQUEST_TYPE_HTML = "<span class=\"sd-request-type\">%s %s</span>";
  /**
   * Standard field ids that get the USER dependency; other standard fields get only USER_LOCALE.
   * "lastViewed" is in both sets, so it ends up with USER, USER_TIMEZONE and CURRENT_TIME.
   */
  private static final Set<String> USER_DEPENDENT_STANDARD_FIELDS = ImmutableSet.of(
    "assignee", "reporter", "creator",
    "voter", "watcher", "lastViewed");
  /**
   * Standard field ids that add USER_TIMEZONE and CURRENT_TIME to their dependencies.
   */
  private static final Set<String> TIME_DEPENDENT_STANDARD_FIELDS = ImmutableSet.of(
    "duedate", "lastViewed", "timetracking",
    "created", "updated", "resolutiondate",
    "worklog");

  private final JiraDurationUtils myJiraDurationUtils;
  private final FieldManager myFieldManager;
  private final ServiceDeskIntegration myServiceDeskIntegration;
  private final UserHtmlRenderer myUserHtmlRenderer;
  private final EpicSumUpIntegration myEpicSumUpIntegration;

  public IssueFieldRenderingProvider(FieldManager fieldManager, ServiceDeskIntegrationSupplier sdIntegrationSupplier,
    UserHtmlRenderer userHtmlRenderer, EpicSumUpIntegration epicSumUpIntegration)
  {
    myFieldManager = fieldManager;
    // The integration is resolved once here, and every FieldLoader asks it about each custom field
    // value.
    myServiceDeskIntegration = sdIntegrationSupplier.get();
    myUserHtmlRenderer = userHtmlRenderer;
    myEpicSumUpIntegration = epicSumUpIntegration;
    // Looked up from Jira's component registry and used only by the duration loader.
    myJiraDurationUtils = ComponentAccessor.getComponentOfType(JiraDurationUtils.class);
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec,
    @NotNull AttributeProviderContext context) throws StructureProviderException
  {
    final String fieldId = AttributeUtil.convertAttributeSpecToIssueFieldId(attributeSpec);
    // A hit in the shared duration table skips the availability check below.
    Function<Issue, Long> fieldDurationAccessor = IssueDurationFieldProvider.DURATION_ACCESSORS.get(fieldId);
    final Field field = myFieldManager.getField(fieldId);
    if (fieldDurationAccessor == null) {
      // An unavailable field with no duration accessor gets no loader from this provider.
      if (!JiraConfigurationCache.getAvailableFieldIds().contains(fieldId)) {
        return null;
      }
      if (field instanceof CustomField) {
        // check for special duration custom fields
        CustomField cf = (CustomField) field;
        // Epic Sum Up time fields are turned into milliseconds so they render like built-in
        // durations.
        if ("aptis.plugins.epicSumUp:epic-sum-up-custom-field-time".equals(cf.getCustomFieldType().getKey())) {
          fieldDurationAccessor = issue -> myEpicSumUpIntegration.getTimeFieldValueMillis(cf.getValue(issue));
        }
      }
    }
    // A final copy is needed because the duration lambda below captures it.
    final Function<Issue, Long> durationAccessor = fieldDurationAccessor;
    // currently, Excel rich text parameters are simply hardcoded
    boolean excelRichText = attributeSpec.getParams().getBoolean("excel");
    // Raw map that is passed unchanged into FieldLoader: either the fixed Excel params or no
    // params.
    Map displayParams = excelRichText ? EXCEL_RICH_TEXT_RENDER_PARAMS : Collections.emptyMap();
    // All three loaders return HTML strings under this HTML-format spec.
    AttributeSpec<String> stringSpec = attributeSpec.as(ValueFormat.HTML);

    if (durationAccessor == null) {
      if (JiraFieldUtils.isUserField(field)) {
        // The value comes from the USER-format attribute of the same spec, rendered with the
        // spec's "view" param, so the result depends on the USER context.
        return AttributeLoaders.derivedLoader(stringSpec, stringSpec.as(CoreAttributeSpecs.Format.USER))
          .valueFunction(user -> myUserHtmlRenderer.render(user, (String) stringSpec.getParamsMap().get("view")))
          .contextDependencies(AttributeContextDependency.USER)
          .build();
      }
      // The dependencies are null when the field is not navigable, and FieldLoader then reports
      // null as well.
      return new FieldLoader(fieldId, displayParams, stringSpec, getContextDependencies(field, fieldId));
    }
    // The result depends only on locale. Example: a duration accessor returning 3600000 ms is
    // formatted by JiraDurationUtils for the user's locale, then trimmed.
    return AttributeLoaders.issueLoader(stringSpec)
      .contextDependencies(AttributeContextDependency.USER_LOCALE)
      .valueFunction((i, ctx) -> Util.trimHtml(JiraFieldUtils.formatDurationHtmlMillis(myJiraDurationUtils,
        durationAccessor.apply(i), ctx.getLocale())))
      .build();
  }

  /**
   * @return a set of {@code AttributeContextDependency} enum items
   *         that represent the full set of context parameters the field depends on
   */
  private Set<AttributeContextDependency> getContextDependencies(Field f, String fieldId) {
    // Non-navigable fields, and a null field, get null instead of a set.
    if (!(f instanceof NavigableField)) {
      return null;
    }
    NavigableField nf = (NavigableField) f;
    // Both flags start as true, so custom fields with a null type, or a type key not starting with
    // "com.atlassian", keep both dependencies.
    boolean userDependency = true;
    boolean timeDependency = true;
    if (nf instanceof CustomField) {
      final CustomFieldType type = ((CustomField) f).getCustomFieldType();
      if (type != null) {
        final String key = StructureUtil.nn(type.getKey());
        if (key.startsWith("com.atlassian")) {
          // some hardcoded heuristics for specific Jira field types,
          // based on the class name of the field type
          String name = type.getClass().getName();
          // Example: a type class name containing "DateTime" but neither "User" nor "Group" yields
          // USER_LOCALE, USER_TIMEZONE and CURRENT_TIME.
          userDependency = name.contains("User") || name.contains("Group");
          timeDependency = name.contains("Date") || name.contains("Time");
        }
      }
    } else {
      // standard fields
      userDependency = USER_DEPENDENT_STANDARD_FIELDS.contains(fieldId);
      timeDependency = TIME_DEPENDENT_STANDARD_FIELDS.contains(fieldId);
    }
    // Each navigable field gets exactly one of USER or USER_LOCALE, and a time dependency adds two
    // more items.
    EnumSet<AttributeContextDependency> dependencies = EnumSet.noneOf(AttributeContextDependency.class);
    if (userDependency) {
      dependencies.add(AttributeContextDependency.USER);
    } else {
      dependencies.add(AttributeContextDependency.USER_LOCALE);
    }
    if (timeDependency) {
      dependencies.add(AttributeContextDependency.USER_TIMEZONE);
      dependencies.add(AttributeContextDependency.CURRENT_TIME);
    }
    return dependencies;
  }

  /**
   * Loader that delegates to rendering functions of Jira {@link NavigableField NavigableFields}
   */
  private class FieldLoader extends IssueAttributeLoader<String> {
    /**
     * Key passed to getSavedInContext together with a supplier that resolves the field by id. The
     * fixed prefix keeps it apart from other objects in the context map.
     */
    private final Object myFieldKey;
    private final Set<AttributeContextDependency> myContextDependencies;
    private final String myFieldId;
    private final Map myDisplayParams;
    /**
     * True only when the dependencies include CURRENT_TIME; it controls whether a blank rendering
     * expires.
     */
    private final boolean myLoaderTimeDependant;

    FieldLoader(String fieldId, Map displayParams, AttributeSpec<String> spec, Set<AttributeContextDependency> contextDependencies) {
      super(spec);
      myFieldId = fieldId;
      myDisplayParams = displayParams;
      myFieldKey = "###NavigableField:" + fieldId; // just a field key to store in context object map
      myContextDependencies = contextDependencies;
      myLoaderTimeDependant = contextDependencies != null && contextDependencies.contains(AttributeContextDependency.CURRENT_TIME);
    }

    @Nullable
    @Override public Set<AttributeContextDependency> getContextDependencies() {
      return myContextDependencies;
    }

    @Nullable
    @Override public AttributeValue<String> getValue(@NotNull Issue issue, @NotNull ItemAttributeContext context) {
      // The field is resolved by id when values are computed, not captured from the provider. It
      // is null if the field is missing or not navigable.
      NavigableField field = AttributeUtil.getSavedInContext(context, myFieldKey, () -> {
        Field f = myFieldManager.getField(myFieldId);
        return f instanceof NavigableField ? (NavigableField) f : null;
      });
      if (field == null) {
        return null;
      }
      if (field instanceof CustomField) {
        CustomField customField = (CustomField) field;
        // Request type fields are rendered from service desk data instead of through Jira's column
        // rendering.
        if (myServiceDeskIntegration.isRequestTypeField(customField)) {
          // render as JSD
          return renderJSDRequestType(issue, customField, context);
        } else if (!customField.isRelevantForIssueContext(issue)) {
          // fast check for removed field scheme configs
          return AttributeValue.undefined();
        }
      }
      // Wrapping the field in a column layout item lets Jira's column rendering produce its HTML.
      // The context's thrown-exception keys are passed along to getHtmlSafe.
      ColumnLayoutItemImpl layoutItem = new ColumnLayoutItemImpl(field, 0);
      String renderedValue = Util.trimHtml(
        Util.getHtmlSafe(layoutItem, myDisplayParams, issue,
          JiraFieldUtils.getThrownExceptionKeys(context)));
      if (myLoaderTimeDependant && renderedValue.isEmpty()) {
        // a time-dependent field that rendered blank may render differently later,
        // so the blank value must not be kept forever
        context.valueExpires(1, TimeUnit.DAYS);
      }
      return AttributeValue.of(renderedValue);
    }

    private AttributeValue<String> renderJSDRequestType(Issue issue, CustomField customField, ItemAttributeContext context) {
      Long issueId = issue.getId();
      // Loaded by issue id; a null request type gives undefined.
      RequestType requestType = myServiceDeskIntegration.loadRequestTypeByIssueId(issueId);
      if (requestType != null) {
        // The name is HTML-encoded, and the icon HTML is built from the context base URL.
        return AttributeValue.of(String.format(JSD_REQUEST_TYPE_HTML, ServiceDeskUtils.getIconHtml(context.getBaseUrl(), requestType), Util.htmlEncode(requestType.getName())));
      }
      return AttributeValue.undefined();
    }
  }
}
