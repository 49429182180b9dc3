/*
 * Provides the "query-match" attribute, which tells for each row whether it matches a query given
 * in the spec's "query" and "queryType" params. The provider validates the parameters first: an
 * empty or unparsable query yields a loader that always returns undefined. An HTML spec gets a
 * derived loader that shows a check icon over the boolean form of the same spec. The boolean
 * loader computes the matching row set once per forest in preload and stores it in the context
 * under a per-spec key, and loadValue then looks each row up in that set. If preload has not
 * stored a set, every row gets an error value.
 */
package com.almworks.jira.structure.extension.attribute.query;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractSingleRowAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.builder.DerivedAttributeLoaderBuilder;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.attribute.ForestValidationMeta;
import com.almworks.jira.structure.attribute.SystemAttributeLoaderContext;
import com.almworks.jira.structure.extension.JQLUtil;
import com.almworks.jira.structure.query.VariousQueryParser;
import com.atlassian.jira.user.ApplicationUser;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see QueryMatchLoader
 */
public class QueryMatchProvider implements AttributeLoaderProvider {
  private static final Logger logger = LoggerFactory.getLogger(QueryMatchProvider.class);

  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  public static final String QUERY_ATTRIBUTE_ID = "query-match";
  public static final String QUERY_PARAMETER_NAME = "query";
  public static final String QUERY_TYPE_PARAMETER_NAME = "queryType";

  private static final String CHECK_ICON_HTML =
      "<img class=\"emoticon\" src=\"%s/images/icons/emoticons/check.png\" height=\"16\" width=\"16\" align=\"absmiddle\" alt=\"\" border=\"0\">";

  private final VariousQueryParser myVariousQueryParser;
  private final QueryResultCache myQueryResultCache;

  public QueryMatchProvider(
      VariousQueryParser variousQueryParser, QueryResultCache queryResultCache)
  {
    myVariousQueryParser = variousQueryParser;
    myQueryResultCache = queryResultCache;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec,
      @NotNull AttributeProviderContext context) throws StructureProviderException
  {
    if (!QUERY_ATTRIBUTE_ID.equals(attributeSpec.getId())) {
      // Specs with other ids are left to other providers.
      return null;
    }

    // Sanitizing happens before the emptiness check, so a query that sanitizes to empty also
    // yields the undefined loader.
    String query = JQLUtil.sanitizeJQL(attributeSpec.getParams().getString(QUERY_PARAMETER_NAME));
    if (query == null || query.isEmpty()) {
      return undefinedLoader(attributeSpec);
    }

    String queryType = attributeSpec.getParams().getString(QUERY_TYPE_PARAMETER_NAME);
    if(queryType == null) {
      return null;
    }

    try {
      // Parsing here only validates the query; the result is dropped, and preload parses it again.
      myVariousQueryParser.parse(query, queryType);
    } catch (StructureException e) {
      considerateLogger.info(loggingSource(context.getUser()),
          "cannot create loader for invalid query: " + query + " and query type: " + queryType);
      return undefinedLoader(attributeSpec);
    }

    if (attributeSpec.getFormat().equals(ValueFormat.HTML)) {
      AttributeSpec<Boolean> booleanSpec = attributeSpec.as(ValueFormat.BOOLEAN);

      // The icon HTML is built once, when the loader is created, from the context's base URL.
      String icon = String.format(CHECK_ICON_HTML, context.getBaseUrl());

      return new DerivedAttributeLoaderBuilder()
          .spec(attributeSpec.as(ValueFormat.HTML))
          .dependency(booleanSpec)
          .valueFunction(ctx ->
            //icon if true, nothing if false or null
            Boolean.TRUE.equals(ctx.getDependencyValue(booleanSpec)) ? icon : null)
          .build();
    }

    return new QueryMatchLoader(attributeSpec.as(ValueFormat.BOOLEAN), query, queryType);
  }

  private AttributeLoader<?> undefinedLoader(@NotNull AttributeSpec<?> attributeSpec) {
    // ANY format lets this loader answer whatever format the spec was requested in.
    return new DerivedAttributeLoaderBuilder()
        .spec(attributeSpec.as(ValueFormat.ANY))
        .valueFunctionAV(ctx -> AttributeValue.undefined())
        .build();
  }

  private static String loggingSource(ApplicationUser user) {
    return "QueryMatchLoader:" + user;
  }

  /**
   * Checks whether a row matches a query.
   */
  private class QueryMatchLoader extends AbstractSingleRowAttributeLoader<Boolean> {
    @NotNull
    private final String myQuery;
    @NotNull
    private final String myQueryType;
    @NotNull
    private final String myMatchingKey;

    public QueryMatchLoader(AttributeSpec<Boolean> spec, @NotNull String query, @NotNull String queryType) {
      super(spec);
      // The key includes the spec, so loaders for different queries sharing a context don't
      // overwrite each other's sets.
      myMatchingKey = "query-matching-of-" + spec;
      myQuery = query;
      myQueryType = queryType;
    }

    @Override
    public boolean isWholeForestDependent() {
      return true;
    }

    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      // Matching is computed for context.getUser(), so values must be kept separate per user.
      return EnumSet.of(AttributeContextDependency.USER);
    }

    @Override
    public void preload(@NotNull LongSet rowIds, @NotNull ItemForest forest, @NotNull AttributeContext context) {
      try {
        LongSet matching = null;
        // The cache is used only for a system context that has a base forest spec and non-ZERO
        // item and forest versions; in every other case the query runs directly below.
        if(context instanceof SystemAttributeLoaderContext) {
          SystemAttributeLoaderContext systemContext = (SystemAttributeLoaderContext) context;
          ForestSpec forestSpec = systemContext.getBaseForestSpec();
          if (forestSpec != null) {
            ForestValidationMeta validationMeta = systemContext.getValidationMeta();
            DataVersion itemsVersion = validationMeta.getItemsVersion();
            DataVersion forestVersion = validationMeta.getForestVersion();
            if (!DataVersion.ZERO.equals(itemsVersion) && !DataVersion.ZERO.equals(forestVersion)) {
              Forest forestForSjql = forest.getForest();
              // The title is stripped from both the spec and the forest, so the cached result is
              // tied to the forest without its title.
              if (forestSpec.hasTitle()) {
                forestSpec = forestSpec.withoutTitle();
                forestForSjql = getForestWithoutTitle(forestForSjql);
              }

              matching = myQueryResultCache.getCachedQueryResult(context.getUser(),
                  myQuery, myQueryType, forestSpec, forestVersion, itemsVersion, forestForSjql);
            }
          }
        }

        if (matching == null) {
          matching = LongOpenHashSet.createFrom(myVariousQueryParser.parse(myQuery, myQueryType)
              .execute(getForestWithoutTitle(forest)));
        }

        // A fresh copy of the set is stored, whichever path produced it.
        context.putObject(myMatchingKey, LongOpenHashSet.createFrom(matching));
      } catch (StructureException e) {
        considerateLogger.info(loggingSource(context.getUser()),
            "problem loading query: " + myQuery + " with query type: " + myQueryType, e);
      }
    }

    /**
     * Used only when the spec has a title; it takes the single root to be the title row and
     * filters out that row id.
     */
    private Forest getForestWithoutTitle(Forest forest) {
      LongArray roots = forest.getRoots();
      assert roots.size() == 1;
      long titleRowId = roots.get(0);
      return forest.filter(La.adapt((i) -> !i.equals(titleRowId)));
    }

    /**
     * Here the root is removed only when its row actually has title semantics; otherwise the
     * forest is used whole.
     */
    private Forest getForestWithoutTitle(@NotNull ItemForest itemForest) {
      Forest forest = itemForest.getForest();

      LongArray roots = forest.getRoots();
      if(roots.size() == 1) {
        long rootRowId = roots.get(0);

        StructureRow rootRow = itemForest.getRow(rootRowId);
        // semantics 1 marks the title row
        if (rootRow.getSemantics() == 1L) {
          return forest.filter(La.adapt((i) -> !i.equals(rootRowId)));
        }
      }

      return forest;
    }

    @Nullable
    @Override
    public AttributeValue<Boolean> loadValue(@NotNull StructureRow row, @NotNull SingleRowAttributeContext context) {
      // Title rows are left out of query runs, so they get undefined rather than false.
      if (row.getSemantics() == 1L) {
        return AttributeValue.undefined();
      }

      LongSet matching = (LongSet) context.getObject(myMatchingKey);

      // A missing set means preload failed or never ran for this context.
      if (matching == null) {
        return AttributeValue.error();
      }

      boolean match = matching.contains(row.getRowId());

      return AttributeValue.of(match);
    }
  }
}
