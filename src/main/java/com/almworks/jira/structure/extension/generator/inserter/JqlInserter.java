/*
 * Inserts the issues found by a JQL string stored under "jql", parsing it and handing the query to
 * QueryInserter, which applies the "limit" parameter and reports hitting it. The action handler
 * parses the same string, so add checks use the query that generated the rows. The form round trip
 * stores the validated JQL together with the limit, and both fragment creation and handler
 * creation give up quietly on blank or unparsable JQL.
 */
package com.almworks.jira.structure.extension.generator.inserter;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.ActionHandlingAlwaysAllowed;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.JQLUtil;
import com.almworks.jira.structure.extension.generator.ConsumesNewItems;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.query.Query;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConsumesNewItems
@ActionHandlingAlwaysAllowed
public class JqlInserter extends QueryInserter {
  private static final Logger logger = LoggerFactory.getLogger(JqlInserter.class);

  /**
   * Used at generation time and for handler creation; form validation also passes it to JQLUtil.
   */
  protected final JqlQueryParser myQueryParser;
  protected final SearchService mySearchService;

  public JqlInserter(StructurePluginHelper helper, JqlQueryParser queryParser,
    SearchService searchService, ProjectScopeCache scopeCache)
  {
    super(helper, scopeCache);
    myQueryParser = queryParser;
    mySearchService = searchService;
  }

  @Override
  public void createFragment(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context,
    @NotNull ItemForestBuilder builder)
  {
    String jql = StructureUtil.getSingleParameter(parameters, "jql");
    // Blank or missing JQL inserts nothing and logs nothing.
    if (StringUtils.isBlank(jql))
      return;
    try {
      createFragment(myQueryParser.parseQuery(jql), parameters, context, builder);
    } catch (JqlParseException e) {
      // A parse failure is logged without the query or exception and leaves the fragment empty.
      logger.warn("JQL parse error");
    }
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) {
    form.put("jql", StructureUtil.getSingleParameter(parameters, "jql"));
    // The parent adds the "limit" entry to the form.
    super.addParametersToForm(parameters, form);
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    // JQLUtil validates the JQL and records problems in errors; the limit is copied unchecked and
    // is clamped to zero or more only at generation time.
    return mapOf("jql", JQLUtil.getJQLParameter(form, "jql", errors, myHelper.getI18n(),
      myQueryParser, mySearchService, false), "limit", StructureUtil.getSingleParameterInteger(form, "limit"));
  }

  @Nullable
  @Override
  public ActionHandler.InserterActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
    String jql = StructureUtil.getSingleParameter(parameters, "jql");
    // Blank or unparsable JQL yields no handler, mirroring createFragment.
    if (StringUtils.isBlank(jql))
      return null;
    try {
      return new JqlActionHandler(jql, myQueryParser.parseQuery(jql));
    } catch (JqlParseException e) {
      logger.warn("JQL parse error");
      return null;
    }
  }

  /**
   * Gives JQL-specific messages to the query-based add checks; the JQL shown in option
   * descriptions is cut to 30 characters, with "???" given to nnv as the fallback.
   */
  private class JqlActionHandler extends QueryActionHandler {
    private final String myJql;

    private JqlActionHandler(String jql, Query query) {
      super(query, JqlInserter.this.myHelper);
      myJql = StringUtils.abbreviate(StructureUtil.nnv(jql, "???"), 30);
    }

    @Override
    protected String getAddBlockedMessage(StructureGenerator.HandlingContext context) {
      return GeneratorUtil.getErrorMessageWithManualAdjustmentSuggestion(context, "s.ext.gen.inserter.jql.blocked.add");
    }

    @Override
    protected String getMoveBlockedMessage(StructureGenerator.HandlingContext context) {
      return GeneratorUtil.getErrorMessageWithManualAdjustmentSuggestion(context, "s.ext.gen.inserter.jql.blocked.move");
    }

    @Override
    protected String getRemoveBlockedMessage(StructureGenerator.HandlingContext context) {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.inserter.jql.blocked.remove");
    }

    @NotNull
    @Override
    public String getAddOptionDescription() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.inserter.jql.option.add", myJql);
    }

    @NotNull
    @Override
    public String getMoveOptionDescription() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.inserter.jql.option.move", myJql);
    }
  }
}
