package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.extension.AutomationDescriptor;
import org.apache.commons.lang.StringEscapeUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads the summary of automation items (generators, effectors) in HTML: the summary template of
 * their module with their parameters put in, in a span of the given class.
 */
public abstract class AutomationSummaryLoader<T> extends ItemTypeAttributeLoader<String> {
  /**
   * Encodes a parameter value and marks it as a parameter.
   */
  protected static final Function<String, String> STYLE_PARAMETER =
    value -> "<span class=\"s-automation-param\">" + StringEscapeUtils.escapeHtml(value) + "</span>";

  private final String myItemType;
  private final Class<T> myItemClass;
  private final String mySummaryClass;

  protected AutomationSummaryLoader(@NotNull String itemType, @NotNull Class<T> itemClass, @NotNull String summaryClass) {
    super(CoreAttributeSpecs.SUMMARY.as(ValueFormat.HTML), itemType);
    myItemType = itemType;
    myItemClass = itemClass;
    mySummaryClass = summaryClass;
  }

  /**
   * @return the summary without the span, or null if it cannot be made
   */
  @Nullable
  public abstract String getAutomationSummary(@NotNull T item);

  /**
   * @param item the item, or null if it could not be loaded
   */
  @NotNull
  protected abstract String getUnknownAutomationSummary(@NotNull ItemIdentity itemId, @Nullable T item);

  @NotNull
  @Override
  public AttributeValue<String> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
    T item = context.getItem(myItemClass);
    String summary = item == null ? null : getAutomationSummary(item);
    if (summary == null) summary = getUnknownAutomationSummary(itemId, item);
    return AttributeValue.of(summarySpan(summary, mySummaryClass));
  }

  /**
   * @return the loader of the summary as text: the HTML of this loader without its tags
   */
  @NotNull
  public ItemTypeAttributeLoader<String> asText() {
    return new ItemTypeAttributeLoader<String>(CoreAttributeSpecs.SUMMARY, myItemType) {
      @Override
      public AttributeValue<String> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
        String html = AutomationSummaryLoader.this.loadValue(itemId, context).getValue();
        return AttributeValue.of(StringEscapeUtils.unescapeHtml(html.replaceAll("<[^>]*>", "")));
      }
    };
  }

  /**
   * Puts the parameters the filler gives into the {@code {name}} placeholders of the module's
   * summary template; placeholders without a value stay as they are.
   *
   * @return the summary HTML, or null if the module has no summary template
   */
  @Nullable
  protected static String getAutomationSummary(@NotNull AutomationDescriptor<?> descriptor, @NotNull Consumer<Map<String, Object>> parameterFiller) {
    String template = descriptor.getSummaryTemplate();
    if (template == null) return null;
    Map<String, Object> parameters = new LinkedHashMap<>();
    parameterFiller.accept(parameters);
    StringBuilder r = new StringBuilder();
    int i = 0;
    while (i < template.length()) {
      int open = template.indexOf('{', i);
      int close = open < 0 ? -1 : template.indexOf('}', open);
      if (close < 0) break;
      String name = template.substring(open + 1, close);
      r.append(StringEscapeUtils.escapeHtml(template.substring(i, open)));
      Object value = parameters.get(name);
      r.append(value == null ? StringEscapeUtils.escapeHtml(template.substring(open, close + 1)) : STYLE_PARAMETER.apply(String.valueOf(value)));
      i = close + 1;
    }
    return r.append(StringEscapeUtils.escapeHtml(template.substring(i))).toString();
  }

  /**
   * @return the summary in a span of the class; "" for no summary
   */
  @NotNull
  protected static String summarySpan(@Nullable String summaryHtml, @NotNull String summaryClass) {
    return summaryHtml == null ? "" : "<span class=\"" + summaryClass + "\">" + summaryHtml + "</span>";
  }
}
