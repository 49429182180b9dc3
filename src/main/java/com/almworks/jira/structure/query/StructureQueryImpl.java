/*
 * Wraps a unary relation as an executable structure query: execution first passes a validation
 * check, then builds or reuses a query context for the forest, and evaluates the relation over row
 * indices. The validator from the latest validation is cached and reused while the searcher stays
 * the same, and the last context is kept while it can be reused for the forest. Row-ID results are
 * produced lazily by mapping evaluated indices through the forest. Equality and hashing work on
 * optimized relations, so differently written but equivalent queries compare equal.
 */
package com.almworks.jira.structure.query;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongFindingIterator;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.query.QueryContext;
import com.almworks.jira.structure.api.query.StructureQuery;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.jira.structure.query.model.QueryContextImpl;
import com.almworks.jira.structure.query.model.RelationBuilder;
import com.almworks.jira.structure.query.model.RelationStructureOptimizer;
import com.almworks.jira.structure.query.model.RuntimeSearchException;
import com.almworks.jira.structure.query.model.UnaryRelation;
import com.almworks.jira.structure.query.model.UnaryRelationMatcher;
import com.almworks.jira.structure.query.model.UnaryRelations;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.google.common.base.Joiner;

import java.util.ConcurrentModificationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureQueryImpl extends StructureQuery implements RelationBasedStructureQuery {
  private static final Logger log = LoggerFactory.getLogger(StructureQueryImpl.class);

  /**
   * Not final because setBackwardsCompatibilityPatch may replace it with a wrapped relation;
   * equals and hashCode read it, so replacing it changes equality.
   */
  private UnaryRelation myRelation;
  @Nullable
  private final String myQueryString;
  /**
   * Validator from the latest validate call; shouldValidate compares its searcher with the current
   * user to decide whether it can be reused, and getSanitizedQueryString and canExecute read from
   * it.
   */
  private StructureQueryValidator myValidator;
  /**
   * Context from the latest execution, replaced whenever it can't be reused for the given forest,
   * and exposed through getLastQueryContext.
   */
  private QueryContextImpl myLastQueryContext;

  private final StructurePluginHelper myHelper;
  @Nullable
  private final StructureStatisticsManager myStatisticsManager;
  private final Services myServices;

  public StructureQueryImpl(UnaryRelation relation, @Nullable String queryString, Services services) {
    myRelation = relation;
    myQueryString = queryString;
    myHelper = services.helper;
    myStatisticsManager = services.statisticsManager;
    myServices = services;
  }

  @Override
  @NotNull
  public UnaryRelation getRelation() {
    return myRelation;
  }

  @Nullable
  public String getQueryString() {
    return myQueryString;
  }

  @NotNull
  @Override
  public String toString() {
    // Falls back to rendering the relation as SJQL when the query was built without a source
    // string.
    return myQueryString != null ? myQueryString : UnaryRelations.toSjqlString(myRelation, myHelper.getJqlStringSupport());
  }

  @NotNull
  @Override
  public MessageSet validate() {
    MessageSet mset = new MessageSetImpl();
    validate(StructureAuth.getUser(), mset, true);
    return mset;
  }

  /**
   * Replaces the cached validator on every call, even when errors are found, so later
   * shouldValidate checks compare against this searcher. With no helper nothing is cached and the
   * message set is left untouched.
   */
  public void validate(@Nullable ApplicationUser searcher, @NotNull MessageSet mset, boolean forExecution) {
    if (myHelper != null) {
      myValidator = new StructureQueryValidator(this, mset, searcher, myHelper, forExecution);
      myValidator.validate();
    } else {
      log.warn("Cannot validate: no helper");
    }
  }

  /**
   * True when nothing is cached or the cached searcher differs from user. A null user matches only
   * a null cached searcher; for a non-null user the user's key is compared with the key
   * JiraUsers.getKeyFor gives for the cached searcher.
   */
  private boolean shouldValidate(ApplicationUser user) {
    if (myValidator == null)
      return true;

    ApplicationUser searcher = myValidator.getSearcher();
    return user == null ? searcher != null : !user.getKey().equals(JiraUsers.getKeyFor(searcher));
  }

  @Override
  @NotNull
  public String getSanitizedQueryString() {
    // Revalidates only when the current user differs from the cached searcher, so the sanitized
    // string comes from a validator built for the current user.
    if (shouldValidate(StructureAuth.getUser())) validate();
    return myValidator.sanitizeQueryString();
  }

  /**
   * If the relation is a plain issue list, wraps it into "issue or descendant of" this query.
   */
  @SuppressWarnings("unused")
  public void setBackwardsCompatibilityPatch() {
    //noinspection ConstantConditions
    if (UnaryRelationMatcher.when(myRelation).empty(false).issueList(true).otherwise(false)) {
      // relation is of a legacy-format, wrap into "anyissue-or-descendant-of"
      myRelation = RelationBuilder.relation().issue.or().descendant.of.query(this).build();
    }
  }

  @NotNull
  public LongArray execute(@NotNull Forest forest) {
    return new LongArray(executeUnbuffered(forest));
  }

  @Override
  public LongIterator executeUnbuffered(@NotNull Forest forest) {
    final IntIterator indices = executeIndicesUnbuffered(forest);
    // Each step pulls the next index and turns it into a row ID with forest.getRow, so rows are
    // looked up only as the caller consumes them.
    return new LongFindingIterator() {
      @Override
      protected boolean findNext() throws ConcurrentModificationException {
        if (indices.hasNext()) {
          myNext = forest.getRow(indices.nextValue());
          return true;
        }
        return false;
      }
    };
  }

  @NotNull
  public IntArray executeIndices(@NotNull Forest forest) {
    return new IntArray(executeIndicesUnbuffered(forest));
  }

  public IntIterator executeIndicesUnbuffered(@NotNull Forest forest) {
    return execute0(forest, null);
  }

  @Override
  public boolean checkRow(Long rowId, @NotNull Forest forest) {
    if (rowId == null)
      return false;
    int rowIdx = forest.indexOf(rowId);
    return checkIndex(rowIdx, forest);
  }

  /**
   * Out-of-range indices yield false without evaluating anything. Otherwise the relation is
   * evaluated over just that index: index 3 becomes a one-element input, and a non-empty result
   * means row 3 matches.
   */
  public boolean checkIndex(int index, Forest forest) {
    if (index < 0 || forest.size() <= index)
      return false;
    return execute0(forest, new IntIterator.Single(index)).hasNext();
  }

  /**
   * A null input means the whole context universe is evaluated. A failed permission check and a
   * search exception both yield an empty iterator rather than an exception, so callers see the
   * same result as "no match".
   */
  private IntIterator execute0(Forest forest, IntIterable inputIdxs) {
    ApplicationUser searcher = StructureAuth.getUser();
    boolean overrideSecurity = StructureAuth.isSecurityOverridden();

    if (canExecute(searcher, overrideSecurity)) {
      QueryContextImpl context = getOrCreateContext(forest, searcher, overrideSecurity);
      if (inputIdxs == null)
        inputIdxs = context.universum();
      // Counted once execution is allowed and before evaluation, so searches that then fail with
      // an exception are still counted.
      recordUsage();
      try {
        return UnaryRelations.eval(myRelation, context, inputIdxs);
      } catch (RuntimeSearchException e) {
        log.error("SearchException when searching for {" + StructureQueryImpl.this + "}", e.getSearchException());
      }
    }
    return IntIterator.EMPTY;
  }

  /**
   * Overridden security skips validation entirely. Otherwise validation runs only if the cached
   * validator belongs to a different searcher; errors are logged and refuse execution, while a
   * reused validator decides through isValid.
   */
  private boolean canExecute(ApplicationUser searcher, boolean overrideSecurity) {
    if (overrideSecurity)
      return true;
    if (shouldValidate(searcher)) {
      MessageSet mset = new MessageSetImpl();
      validate(searcher, mset, true);
      if (mset.hasAnyErrors()) {
        log.debug("Cannot execute Structure query {" + StructureQueryImpl.this + "}: validation failed with the following errors\n" + Joiner.on("\n").join(mset.getErrorMessages()));
        return false;
      }
    }
    return myValidator.isValid();
  }

  private QueryContextImpl getOrCreateContext(Forest forest, ApplicationUser searcher, boolean overrideSecurity) {
    // A new context is built when none exists or the cached one can't serve this forest; canReuse
    // receives only the forest, so a reused context keeps the searcher and override flag it was
    // created with.
    if (myLastQueryContext == null || !myLastQueryContext.canReuse(forest))
      myLastQueryContext = new QueryContextImpl(forest, searcher, overrideSecurity, myServices);
    return myLastQueryContext;
  }

  private void recordUsage() {
    if (myStatisticsManager != null)
      myStatisticsManager.addTotalCountAsync("structureQuery");
  }

  @Nullable
  public QueryContext getLastQueryContext() {
    return myLastQueryContext;
  }

  @Override
  public boolean equals(Object that) {
    if (this == that) {
      return true;
    }
    if (!(that instanceof RelationBasedStructureQuery)) {
      return false;
    }
    UnaryRelation thisRelation = RelationStructureOptimizer.optimize(this.myRelation);
    UnaryRelation thatRelation = RelationStructureOptimizer.optimize((((RelationBasedStructureQuery) that).getRelation()));
    return UnaryRelations.equals(thisRelation, thatRelation);
  }

  @Override
  public int hashCode() {
    // Hashes the equivalence wrapper of the optimized relation, matching equals, which also
    // compares optimized relations.
    return UnaryRelations.EQUIVALENCE_CLASS.match(RelationStructureOptimizer.optimize(myRelation)).hashCode();
  }

  @NotNull
  public Services getServices() {
    return myServices;
  }


  /**
   * Collaborators shared by a query and the contexts it creates; withoutStatistics leaves
   * statisticsManager null, which makes recordUsage do nothing.
   */
  public static final class Services {
    public final StructurePluginHelper helper;
    public final RowManager rowManager;
    @Nullable
    public final StructureStatisticsManager statisticsManager;
    public final StructureQueryConstraintRegistry constraintRegistry;

    public Services(StructurePluginHelper helper, RowManager rowManager, @Nullable StructureStatisticsManager statisticsManager, StructureQueryConstraintRegistry constraintRegistry) {
      this.helper = helper;
      this.rowManager = rowManager;
      this.statisticsManager = statisticsManager;
      this.constraintRegistry = constraintRegistry;
    }

    public static Services withStatistics(StructurePluginHelper helper, RowManager rowManager, StructureStatisticsManager statisticsManager, StructureQueryConstraintRegistry constraintRegistry) {
      return new Services(helper, rowManager, statisticsManager, constraintRegistry);
    }

    public static Services withoutStatistics(StructurePluginHelper helper, RowManager rowManager, StructureQueryConstraintRegistry constraintRegistry) {
      return new Services(helper, rowManager, null, constraintRegistry);
    }
  }
}
