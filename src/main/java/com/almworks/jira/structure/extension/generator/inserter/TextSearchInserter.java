/*
 * Inserts issues that match a free-text search. The "text" parameter is turned into a
 * TextSearchQuery using the helper's locale. The query is re-sorted by issue key, newest key
 * first, and passed to the inherited QueryInserter fragment creation. The same text builds an
 * action handler whose blocked messages and add/move option descriptions are localized and quote a
 * shortened form of the search text. The form round trip carries "text" and "limit".
 */
package com.almworks.jira.structure.extension.generator.inserter;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.ActionHandlingAlwaysAllowed;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.ConsumesNewItems;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.structure.commons.util.TextSearchQuery;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ConsumesNewItems
@ActionHandlingAlwaysAllowed
public class TextSearchInserter extends QueryInserter {
  public TextSearchInserter(StructurePluginHelper helper, ProjectScopeCache scopeCache) {
    super(helper, scopeCache);
  }

  public void createFragment(
    @NotNull Map<String, Object> parameters,
    @NotNull StructureGenerator.GenerationContext context,
    @NotNull ItemForestBuilder builder)
  {
    String text = StructureUtil.getSingleParameter(parameters, "text");
    TextSearchQuery query = TextSearchQuery.build(text, myHelper.getI18n().getLocale());
    // When the text yields no query, TextSearchQuery.build returns null and no fragment is
    // created, so the inserter contributes nothing.
    if (query == null) return;

    createFragment(addSorting(query.getQuery()), parameters, context, builder);
  }

  /**
   * Keeps the where clause produced by the text search and replaces the ordering with issue key
   * descending.
   */
  private static Query addSorting(Query query) {
    JqlQueryBuilder builder = JqlQueryBuilder.newBuilder(query);
    return builder.orderBy().issueKey(SortOrder.DESC).buildQuery();
  }

  @Nullable
  @Override
  public ActionHandler.InserterActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
    String text = StructureUtil.getSingleParameter(parameters, "text");
    TextSearchQuery tsq = TextSearchQuery.build(text, myHelper.getI18n().getLocale());
    // Mirrors createFragment: text that builds no query gets no action handler. Otherwise the raw
    // text goes along only for display in messages.
    return tsq == null ? null : new TextActionHandler(text, tsq.getQuery());
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) {
    form.put("text", StructureUtil.getSingleParameter(parameters, "text"));
    // Only "text" is set here; the superclass adds the remaining shared fields.
    super.addParametersToForm(parameters, form);
  }

  @NotNull
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    // The text is checked through GeneratorUtil, which reports problems into errors. "limit" may
    // be null when the form has none.
    return mapOf(
      "text", GeneratorUtil.getTextQueryParameter(form, "text", errors, myHelper.getI18n()),
      "limit", StructureUtil.getSingleParameterInteger(form, "limit"));
  }

  /**
   * Inner class, so it can reach the outer myHelper when localizing messages.
   */
  private class TextActionHandler extends QueryActionHandler {
    private final String myText;

    private TextActionHandler(String text, Query query) {
      super(query, myHelper);
      // A null text is shown as "???". The text is abbreviated to at most 30 characters so it fits
      // in option descriptions; a 40-character text becomes its first 27 characters plus "...".
      myText = StringUtils.abbreviate(StructureUtil.nnv(text, "???"), 30);
    }

    @Override
    protected String getAddBlockedMessage(StructureGenerator.HandlingContext context) {
      // Add and move refusals append a suggestion to adjust manually, while remove uses a plain
      // localized message.
      return GeneratorUtil.getErrorMessageWithManualAdjustmentSuggestion(context, "s.ext.gen.inserter.text.blocked.add");
    }

    @Override
    protected String getMoveBlockedMessage(StructureGenerator.HandlingContext context) {
      return GeneratorUtil.getErrorMessageWithManualAdjustmentSuggestion(context, "s.ext.gen.inserter.text.blocked.move");
    }

    @Override
    protected String getRemoveBlockedMessage(StructureGenerator.HandlingContext context) {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.inserter.text.blocked.remove");
    }

    @NotNull
    @Override
    public String getAddOptionDescription() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.inserter.text.option.add", myText);
    }

    @NotNull
    @Override
    public String getMoveOptionDescription() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.inserter.text.option.move", myText);
    }
  }
}
