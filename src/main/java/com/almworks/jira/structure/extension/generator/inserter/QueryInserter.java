/*
 * Base for inserters that fill a fragment from a query: createFragment runs the query with a limit
 * read from the "limit" parameter and, during a refresh, records when that limit was reached.
 * Subclasses pass in the parsed query and reuse the form handling for "limit", which defaults to
 * 1000 on new forms.
 */
package com.almworks.jira.structure.extension.generator.inserter;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.query.Query;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class QueryInserter extends AbstractGenerator.Inserter {
  private static final Logger logger = LoggerFactory.getLogger(QueryInserter.class);

  protected final StructurePluginHelper myHelper;
  protected final ProjectScopeCache myScopeCache;

  protected QueryInserter(StructurePluginHelper helper, ProjectScopeCache scopeCache) {
    myHelper = helper;
    myScopeCache = scopeCache;
  }


  public void createFragment(@NotNull Query query, @NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context, @NotNull ItemForestBuilder builder) {
    // A missing limit becomes 0 and negatives are raised to 0; for example -5 gives 0 and 200
    // stays 200.
    int limit = Math.max(0, StructureUtil.nn(StructureUtil.getSingleParameterInteger(parameters, "limit"), 0));
    try {
      int inserted = GeneratorUtil.createJQLFragment(query, limit, context, builder, myHelper, myScopeCache);
      reportGeneratorTrouble(context, inserted, limit);
    } catch (SearchException e) {
      // A search failure is only logged, so the limit check below is skipped for that run.
      logger.warn("Search error", e);
    }
  }

  private void reportGeneratorTrouble(@NotNull StructureGenerator.GenerationContext context, int issues, int limit) {
    // Only refresh contexts record the hit, and only for a positive limit that the inserted count
    // reached; with limit 1000 and 1000 issues inserted, addHitLimit(1000) is called, while a
    // limit of 0 is never reported.
    if (context instanceof GeneratorDriver.RefreshContext && issues >= limit && limit > 0) {
      GeneratorDriver.RefreshContext refreshContext = (GeneratorDriver.RefreshContext) context;
      refreshContext.addHitLimit(limit);
    }
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) {
    // Copies the stored limit, which may be null, into the form.
    form.put("limit", StructureUtil.getSingleParameterInteger(parameters, "limit"));
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    form.put("limit", 1000);
  }
}
