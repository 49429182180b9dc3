/*
 * Records usage statistics for one call of the Structure JQL function, using the arguments parsed
 * by StructureJqlFunctionArgs. Valid calls add total and unique-user counts, a counter per
 * argument shape, the SJQL length distribution, a multi-line count, and one counter for each kind
 * of relation found in the query tree. Invalid calls add error counts plus a counter keyed by the
 * SJQL parse problem, when one was recorded. Relation kinds come from recursively matching the
 * unary relation tree; any binary relation inside a composition becomes a single string of its
 * equivalence classes joined by "|".
 */
package com.almworks.jira.structure.query;

import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.La2;
import com.almworks.jira.structure.query.StructureJqlFunctionArgs.QueryType;
import com.almworks.jira.structure.query.model.BinaryRelation;
import com.almworks.jira.structure.query.model.BinaryRelationMatcher;
import com.almworks.jira.structure.query.model.BinaryRelations;
import com.almworks.jira.structure.query.model.BinaryRelations.EquivalenceClass;
import com.almworks.jira.structure.query.model.BinaryUnion;
import com.almworks.jira.structure.query.model.Composition;
import com.almworks.jira.structure.query.model.UnaryRelation;
import com.almworks.jira.structure.query.model.UnaryRelationMatcher;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.Util;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class StructureJqlStatistics {
  private final StructureStatisticsManager myStatisticsManager;

  public StructureJqlStatistics(StructureStatisticsManager statisticsManager) {
    myStatisticsManager = statisticsManager;
  }

  /**
   * widgetStructureId decides between the search-area branch and the error branch at the end.
   * Valid calls are counted in full.
   */
  public void record(StructureJqlFunctionArgs sjqlFunArgs, boolean valid) {
    // has the function args used from the structure search
    Long widgetStructureId = usedFromStructureSearchArea();

    if (widgetStructureId != null && !valid) {
      // invalid calls from the structure search area are not counted
      return;
    }

    // function args type
    QueryType queryType = sjqlFunArgs.getType();

    if (valid) {
      // function usage statistics
      myStatisticsManager.addTotalCountAsync("jqlFun");
      myStatisticsManager.addUniqueUserCountAsync("jqlFun.users");

      if (queryType != null) {
        String queryTypeStat = getQueryTypeStat(queryType);
        myStatisticsManager.addTotalCountAsync(queryTypeStat);
        // Unique-user counts are kept only for the shapes that carry SJQL.
        if (queryType.hasSjql()) {
          myStatisticsManager.addUniqueUserCountAsync(queryTypeStat + ".users");
        }
      }

      // sjql statistics
      StructureQueryImpl query = sjqlFunArgs.getStructureQuery();
      if (query != null) {
        String sjql = query.getQueryString();
        if (sjql != null) {
          // The numbers after the length are bucket boundaries for the distribution.
          myStatisticsManager.addToIntValueDistrAsync("jqlFun.sjql.length", sjql.length(), 40, 100, 200, 300);
          // Adds 1 for a multi-line query and 0 otherwise, so the total counts only multi-line
          // queries.
          myStatisticsManager.addTotalCountAsync("jqlFun.sjql.multiLine", sjql.contains("\n") ? 1d : 0d);
        }

        // sjql hierarchical query relations statistics
        for (String relStat : getRelationUsageStats(query.getRelation())) {
          // The stats come as a set, so each relation kind counts once per call; for example, a
          // union of two jql relations gives "or" and "jql" once each.
          myStatisticsManager.addTotalCountAsync("jqlFun.rel." + relStat);
        }
      }
    }

    // usage from the structure search area, or errors otherwise
    if (widgetStructureId != null) {
      myStatisticsManager.addTotalCountAsync("jqlFun.fromWidget");
      boolean usingDefaultStructure =
        queryType == QueryType.ARGS_0 || queryType == QueryType.ARGS_1_SJQL;
      // The boxed id is unboxed here for the comparison with the structure the arguments picked.
      if (usingDefaultStructure && widgetStructureId != sjqlFunArgs.getStructure()) {
        myStatisticsManager.addTotalCountAsync("jqlFun.fromWidget.defaultStructureDiffersFromWidgets");
      }

    } else if (!valid) {
      myStatisticsManager.addTotalCountAsync("jqlFun.error");
      myStatisticsManager.addUniqueUserCountAsync("jqlFun.error.users");

      String sjqlParseProblemKey = sjqlFunArgs.getSjqlParseProblemKey();
      // Present only when SJQL parsing failed with a SjqlParser.Problem.
      if (sjqlParseProblemKey != null) {
        myStatisticsManager.addTotalCountAsync("jqlFun.error." + sjqlParseProblemKey);
      }
    }
  }

  private static String getQueryTypeStat(QueryType queryType) {
    switch (queryType) {
      case ARGS_0:
        return "jqlFun.args.0";
      case ARGS_1_SJQL:
        return "jqlFun.args.1-sjql";
      case ARGS_1_STRUCTURE:
        return "jqlFun.args.1-structure";
      case ARGS_2:
        return "jqlFun.args.2";
      default:
        return "jqlFun.args.?";
    }
  }

  @Nullable
  private static Long usedFromStructureSearchArea() {
    // usage from the structure search area is currently not detected
    return null;
  }

  /**
   * Folds child sets together by adding each one into the accumulator and returning that same,
   * mutated set.
   */
  private static final La2<Set<String>, Set<String>, Set<String>> collAddAll = new La2<Set<String>, Set<String>, Set<String>>() {
      @Override
      public Set<String> la(Set<String> acc, Set<String> cur) {
          acc.addAll(cur);
          return acc;
      }
  };

  /**
   * Maps a unary relation tree to stat names: leaves give "empty", "issueList", "jql" or "custom."
   * plus the constraint name, union and intersection start from "or" or "and" and merge their
   * children's sets via collAddAll, and a composition adds its binary relation string to the set
   * of its unary part. A null relation gives an empty set.
   */
  private static Set<String> getRelationUsageStats(@Nullable UnaryRelation rel) {
    Set<String> no = Util.hashSet();
    if (rel == null)
      return no;
    return UnaryRelationMatcher.when(rel)
      .empty(Util.hashSet("empty"))
      .issueList(Util.hashSet("issueList"))
      .jql(Util.hashSet("jql"))
      .constraint(new UnaryRelationMatcher.CaseConstraint<Set<String>>() {
        @Override
        public Set<String> then(String constraintName, List<String> arguments) {
          return Util.hashSet("custom." + constraintName);
        }
      })
      .composition(new UnaryRelationMatcher.CaseComposition<Set<String>>() {
        @Override
        public Set<String> la(UnaryRelationMatcher.MatchStep<Set<String>> f, Composition c) {
          Set<String> s = f.match(c.getUnary());
          // Adds one string for the whole binary relation, for example the classes of a
          // parent-or-ancestor union joined by "|".
          s.add(getRelationUsageStats(c.getBinary()));
          return s;
        }
      })
      .complement(no, La2.bind2(La.self()).create())
      .union(Util.hashSet("or"), collAddAll)
      .intersection(Util.hashSet("and"), collAddAll);
  }

  /**
   * Flattens a binary relation into its equivalence classes and joins them with "|". A union
   * concatenates the classes of its children in child order, so duplicates and order are kept as
   * found.
   */
  private static String getRelationUsageStats(BinaryRelation binary) {
    return Joiner.on("|").join(
      BinaryRelationMatcher.when(binary)
        .self(EquivalenceClass.SELF.iterable())
        .issue(EquivalenceClass.ISSUE.iterable())
        .parent(EquivalenceClass.PARENT.iterable())
        .ancestor(EquivalenceClass.ANCESTOR.iterable())
        .prevSibling(EquivalenceClass.PREV_SIBLING.iterable())
        .inverse(Collections.<BinaryRelations.EquivalenceClass>emptySet(), La2.bind2(La.self()).create())
        .union(new BinaryRelationMatcher.CaseUnion<Iterable<BinaryRelations.EquivalenceClass>>() {
          @Override
          public Iterable<EquivalenceClass> la(BinaryRelationMatcher.MatchStep<Iterable<EquivalenceClass>> f, BinaryUnion union) {
            List<BinaryRelation> children = union.getChildren();
            La<BinaryRelation, Iterable<EquivalenceClass>> matchF = f.matchF;
            return Iterables.concat(Iterables.transform(children, matchF::la));
          }
        })
    );
  }
}
