/*
 * Turns a query string of type "sjql", "jql" or "text" into a Query that can validate itself and
 * select row ids from a forest. SJQL is handed to the structure query parser. JQL and text both
 * become a JQL query, executed by matching the issue rows of the forest against it. Blank input,
 * an unknown type and JQL that fails to parse throw StructureException.
 */
package com.almworks.jira.structure.query;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.query.StructureQuery;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.RowRetriever;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.util.lang.SourcePosition;
import com.almworks.jira.structure.util.lang.StructureParseException;
import com.almworks.structure.commons.util.TextSearchQuery;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.util.MessageSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariousQueryParser {
  private static final Logger logger = LoggerFactory.getLogger(VariousQueryParser.class);

  private final SearchService mySearchService;
  private final JqlQueryParser myJqlQueryParser;
  private final StructureQueryParser myStructureQueryParser;
  private final StructurePluginHelper myHelper;
  private final RowManager myRowManager;

  public VariousQueryParser(SearchService searchService, JqlQueryParser jqlQueryParser, StructureQueryParser structureQueryParser, StructurePluginHelper helper, RowManager rowManager) {
    mySearchService = searchService;
    myJqlQueryParser = jqlQueryParser;
    myStructureQueryParser = structureQueryParser;
    myHelper = helper;
    myRowManager = rowManager;
  }

  /**
   * The blank check runs before the type is inspected, so empty input yields the no-query error
   * even for an unknown type.
   */
  public Query parse(String query, String queryType) throws StructureException {
    if(query == null || query.trim().isEmpty()) {
      throw StructureErrors.INVALID_PARAMETER.withLocalizedMessage("s.w.query-match.status.noQuery");
    }
    if("sjql".equals(queryType)) {
      return new SjqlQuery(myStructureQueryParser.parse(query));
    } else if("jql".equals(queryType)) {
      try {
        return new JqlQuery(myJqlQueryParser.parseQuery(query), mySearchService, myHelper, myRowManager);
      } catch(JqlParseException e) {
        // Converts the JQL parse failure into a parse error carrying the source position built
        // from line and column, plus the original message key and arguments.
        JqlParseErrorMessage m = e.getParseErrorMessage();
        SourcePosition sp = SourcePosition.ofPosition(e.getLineNumber(), e.getColumnNumber(), query);
        throw new StructureParseException(InternalErrors.INVALID_JQL, e, sp, m.getKey(),
          m.getArguments().toArray());
      }
    } else if("text".equals(queryType)) {
      // Text is turned into a JQL search using the locale from the helper's I18nHelper; a null
      // result is reported as a missing query, just like blank input.
      TextSearchQuery searchQuery = TextSearchQuery.build(query, myHelper.getI18n().getLocale());
      if(searchQuery == null) {
        throw StructureErrors.INVALID_PARAMETER.withLocalizedMessage("s.w.query-match.status.noQuery");
      }
      return new JqlQuery(searchQuery.getQuery(), mySearchService, myHelper, myRowManager);
    } else {
      throw StructureErrors.INVALID_PARAMETER.builder().withLocalizedMessage("s.w.query-match.status.unknownType");
    }
  }

  public interface Query {
    MessageSet validate();
    LongIterable execute(Forest forest);
  }

  private static class JqlQuery implements Query {
    private final com.atlassian.query.Query myQuery;
    private final SearchService mySearchService;
    private final StructurePluginHelper myHelper;
    private final RowManager myRowManager;

    private JqlQuery(com.atlassian.query.Query query, SearchService searchService, StructurePluginHelper helper,
      RowManager rowManager)
    {
      myQuery = query;
      mySearchService = searchService;
      myHelper = helper;
      myRowManager = rowManager;
    }

    @Override
    public MessageSet validate() {
      // Validates as the user from StructureAuth at call time, not a user stored with the query.
      return mySearchService.validateQuery(StructureAuth.getUser(), myQuery);
    }

    @Override
    public LongIterable execute(Forest forest) {
      // Two parallel arrays: index i holds an issue id and the row that carries it. Non-issue rows
      // are skipped and missing rows are ignored, and an issue placed in several rows appears once
      // per row.
      LongArray issueIds = new LongArray();
      LongArray issueRowIds = new LongArray();
      myRowManager.scanRows(forest.getRows(), false, ItemAccessMode.ITEM_NOT_NEEDED, RowRetriever.IGNORE_MISSING_ROWS,
        row -> {
          ItemIdentity itemId = row.getItemId();
          if(CoreIdentities.isIssue(itemId)) {
            issueIds.add(itemId.getLongId());
            issueRowIds.add(row.getRowId());
          }
          return true;
        });

      WritableLongSet matchingIssues = new LongOpenHashSet();
      try {
        // A search failure is only logged; the set stays empty, so the query returns no rows
        // instead of throwing.
        myHelper.matchIssues(issueIds, myQuery, true, matchingIssues);
      } catch(SearchException e) {
        logger.warn("Search error", e);
      }
      if(matchingIssues.isEmpty()) {
        return LongList.EMPTY;
      }
      LongArray resultRowIds = new LongArray();
      // Keeps forest order and returns every row of a matching issue. Example: rows 11 and 12 both
      // hold issue 100, and if 100 matches both row ids are returned.
      for(int index = 0; index < issueIds.size(); index++) {
        if(matchingIssues.contains(issueIds.get(index))) {
          resultRowIds.add(issueRowIds.get(index));
        }
      }
      return resultRowIds;
    }
  }

  private static class SjqlQuery implements Query {
    private final StructureQuery myQuery;

    private SjqlQuery(StructureQuery query) {
      myQuery = query;
    }

    @Override
    public MessageSet validate() {
      return myQuery.validate();
    }

    @Override
    public LongIterable execute(Forest forest) {
      // Execution is fully delegated to the structure query's unbuffered run over the forest.
      return myQuery.executeUnbuffered(forest);
    }
  }
}
