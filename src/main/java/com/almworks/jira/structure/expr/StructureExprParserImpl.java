/*
 * Turns expression text into either an executor or an analysis, both starting from ExprParser,
 * then TransformVisitor, then ValidationVisitor. prepareExecutor collapses any parse or validation
 * failure into a constant PARSE_ERROR executor; otherwise a visitor fills the variable, function,
 * aggregation and call-chain maps, and the used functions report extra dependencies into one
 * nuance object. analyze reports failures inside its result: a parse failure turns the expected
 * tokens into display strings, while success yields sorted name usages, validation errors and a
 * complexity count. Expected-token lists are shortened: punctuation alone is shown when present,
 * and a whole operator family collapses into one localized label.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.expr.executor.CallChain;
import com.almworks.jira.structure.expr.executor.ExprFunctionServices;
import com.almworks.jira.structure.expr.executor.ExprNuanceCollector;
import com.almworks.jira.structure.expr.executor.StructureExprExecutorImpl;
import com.almworks.jira.structure.expr.parser.ExpectedTokens;
import com.almworks.jira.structure.expr.parser.ExprFixedToken;
import com.almworks.jira.structure.expr.parser.ExprParseResult;
import com.almworks.jira.structure.expr.parser.ExprParser;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.util.lang.FixedToken;
import com.almworks.jira.structure.util.lang.SourcePosition;
import com.almworks.structure.commons.util.IntRange;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructureExprParserImpl implements StructureExprParser {
  /**
   * Operator families that groupFixedTokensByType replaces with one label, only when every member
   * of a family is expected.
   */
  private static final Set<ExprFixedToken> ARITHMETIC_OPS =
    ImmutableSet.of(ExprFixedToken.PLUS, ExprFixedToken.MINUS, ExprFixedToken.MULTIPLY, ExprFixedToken.DIVIDE);
  private static final Set<ExprFixedToken> COMPARISON_OPS =
    ImmutableSet.of(ExprFixedToken.EQ, ExprFixedToken.EQEQ, ExprFixedToken.NE,
    ExprFixedToken.LT, ExprFixedToken.LE, ExprFixedToken.GT, ExprFixedToken.GE);
  private static final Set<ExprFixedToken> LOGICAL_BIN_OPS = ImmutableSet.of(ExprFixedToken.AND, ExprFixedToken.OR);
  /**
   * Orders usages by IntRange's natural order of first occurrence; variable usages without any
   * occurrence are filtered out before this sort.
   */
  private static final Comparator<StructureExprAnalysis.NameUsage> BY_FIRST_RANGE =
    Comparator.comparing(StructureExprAnalysis.NameUsage::getFirstOccurrence);

  private final ExprFunctionProvider myFunctionProvider;
  private final ExprAggregationProvider myAggregationProvider;
  private final ExprFunctionServices myServices;

  public StructureExprParserImpl(ExprFunctionProvider functionProvider, ExprAggregationProvider aggregationProvider,
    ExprFunctionServices exprFunctionServices)
  {
    myFunctionProvider = functionProvider;
    myAggregationProvider = aggregationProvider;
    myServices = exprFunctionServices;
  }

  @Override
  @NotNull
  public StructureExprExecutor prepareExecutor(String expression) {
    ExprParseResult result = ExprParser.parse(expression);
    if (!result.isSuccessful()) {
      return new ConstantResult(SpecialExprValue.PARSE_ERROR);
    }
    // Transformation runs before validation and collection, so both work on the transformed tree.
    result = TransformVisitor.transformResult(result, myFunctionProvider);
    // A validation failure yields the same constant executor as a parse failure, so callers cannot
    // tell them apart.
    if (!ValidationVisitor.validate(result, myFunctionProvider, myAggregationProvider).isEmpty()) {
      return new ConstantResult(SpecialExprValue.PARSE_ERROR);
    }

    // TreeSet keeps variable names sorted and without duplicates.
    Set<String> variables = new TreeSet<>();
    Map<String, ExprFunction> functionMap = new HashMap<>();
    Map<ExprNode, CallChain> chainMap = new HashMap<>();
    Map<String, ExprAggregationWrapper> aggregations = new HashMap<>();
    ExprNode node = result.getRootNode();
    // Only reached after a successful parse, where a root node is expected.
    assert node != null;

    // The visitor fills all four maps in place; nothing is returned.
    new CollectVariablesAndFunctionsVisitor(variables, functionMap, aggregations, chainMap, myFunctionProvider, myAggregationProvider).scan(node);

    // Dependencies come only from functions that were actually used.
    ExprNuance nuance = collectNuance(functionMap.values());
    return new StructureExprExecutorImpl(myServices, result, variables, aggregations, functionMap, chainMap, nuance);
  }

  @Override
  @NotNull
  public StructureExprAnalysis analyze(@Nullable String expression) {
    ExprParseResult result = ExprParser.parse(expression);
    // analyze treats a non-null expected-tokens set as its parse-failure signal.
    ExpectedTokens expectedTokens = result.getExpectedTokens();
    // Copied up front so comment ranges are reported on the failure path too.
    List<IntRange> comments = new ArrayList<>(result.getComments());

    if (expectedTokens != null) {
      SourcePosition pos = expectedTokens.getExpectingPosition();
      List<String> expectedFixedTokens = analyzeExpectedTokens(expectedTokens.getFixedTokens());

      StructureExprAnalysis.ParseError parseError = new StructureExprAnalysis.ParseError(pos.index(), pos.getLine(), pos.getCol(), expectedFixedTokens,
        expectedTokens.isIdentifierExpected(), expectedTokens.isLiteralExpected());

      return new StructureExprAnalysisImpl(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), comments,
        Collections.emptyMap(), parseError, result.getExpression(), 0);
    }


    result = TransformVisitor.transformResult(result, myFunctionProvider);
    ExprNode root = result.getRootNode();
    assert root != null;

    Map<ExprNode, IntRange> ranges = result.getRanges();
    assert ranges != null;
    Map<ExprNode, List<IntRange>> parameterRanges = result.getParameterRanges();

    NameRangesCollector nameRangesCollector = new NameRangesCollector(ranges, parameterRanges);

    // The collector runs only when at least one range map is present; otherwise all usage lists
    // come out empty.
    if (ranges != null || parameterRanges != null) {
      root.accept(nameRangesCollector);
    }

    // One usage per function name, with its ranges sorted in place; an unknown name gets null info
    // and so counts as unresolved.
    List<StructureExprAnalysis.FunctionUsage> funUsages = nameRangesCollector.myFunRanges
      .entrySet().stream()
      .map(e -> new StructureExprAnalysis.FunctionUsage(e.getKey(), sorted(e.getValue()), myFunctionProvider.getFunctionInfo(e.getKey())))
      .sorted(BY_FIRST_RANGE)
      .collect(Collectors.toList());

    // Same pattern as functions, but entries carry their own name and ranges and the map key is
    // not used.
    List<StructureExprAnalysis.AggregationUsage> aggrUsages = nameRangesCollector.myAggrRanges.values()
      .stream()
      .map(e -> new StructureExprAnalysis.AggregationUsage(e.name, sorted(e.ranges), myAggregationProvider.getAggregationInfo(e.name)))
      .sorted(BY_FIRST_RANGE)
      .collect(Collectors.toList());

    // Free variables become local-variable usages carrying their declaration range; plain
    // variables follow as NameUsage.
    Stream<StructureExprAnalysis.NameUsage> s1 = nameRangesCollector.myFreeVarRanges.stream()
      .map(e -> new StructureExprAnalysis.LocalVariableUsage(e.myDeclarationRange, e.myDeclarationName, sorted(e.myRanges)));
    Stream<StructureExprAnalysis.NameUsage> s2 = nameRangesCollector.myVarRanges.entrySet().stream()
      .map(e -> new StructureExprAnalysis.NameUsage(e.getKey(), sorted(e.getValue())));
    // The filter drops usages with no declaration and no ranges, which also keeps null keys out of
    // BY_FIRST_RANGE.
    List<StructureExprAnalysis.NameUsage> varUsages = Stream.concat(s1, s2)
      .filter(nu -> nu.getFirstOccurrence() != null)
      .sorted(BY_FIRST_RANGE)
      .collect(Collectors.toList());

    String nnExpression = result.getExpression();

    // Counted on the transformed tree, the same tree validation sees.
    int complexity = new CountingVisitor().count(root);

    // Validation runs here too, so analysis and executor preparation judge the same transformed
    // result.
    return new StructureExprAnalysisImpl(varUsages, funUsages, aggrUsages, comments,
      ValidationVisitor.validate(result, myFunctionProvider, myAggregationProvider),
      null, nnExpression, complexity);
  }

  @Override
  @NotNull
  public List<ExprFunctionInfo> getAvailableFunctions() {
    return myFunctionProvider.getAvailableFunctions();
  }

  @Override
  @NotNull
  public List<ExprAggregationInfo> getAvailableAggregations() {
    return myAggregationProvider.getAvailableAggregations();
  }

  @Override
  @NotNull
  public String getCanonicalName(String name) {
    return NameRangesCollector.getCanonicalName(name);
  }

  /**
   * Sorts the given list in place and returns it, so the usage objects wrap the very list the
   * collector built.
   */
  private static <C extends Comparable<C>> List<C> sorted(List<C> list) {
    Collections.sort(list);
    return list;
  }

  /**
   * For example, expected {COMMA, RPAREN, PLUS} gives [",", ")"], hiding PLUS, while {PLUS, MINUS}
   * goes on to grouping.
   */
  private List<String> analyzeExpectedTokens(SortedSet<ExprFixedToken> fixedTokens) {
    ImmutableList<String> onlyPunctuation = punctuationSuppressesOtherTokens(fixedTokens);
    if (!onlyPunctuation.isEmpty())
      return onlyPunctuation;

    return groupFixedTokensByType(fixedTokens);
  }

  /**
   * Output order is always comma, semicolon, right parenthesis, whatever the set order.
   */
  private static ImmutableList<String> punctuationSuppressesOtherTokens(SortedSet<ExprFixedToken> fixedTokens) {
    ImmutableList.Builder<String> onlyPunctuation = ImmutableList.builder();
    if (fixedTokens.contains(ExprFixedToken.COMMA))
      onlyPunctuation.add(",");
    if (fixedTokens.contains(ExprFixedToken.SEMICOLON))
      onlyPunctuation.add(";");
    if (fixedTokens.contains(ExprFixedToken.RPAREN))
      onlyPunctuation.add(")");
    return onlyPunctuation.build();
  }

  private List<String> groupFixedTokensByType(SortedSet<ExprFixedToken> fixedTokens) {
    ImmutableList.Builder<String> analyzedTokens = ImmutableList.builder();
    // A copy, because addGroup removes tokens and the caller's set must stay intact.
    SortedSet<ExprFixedToken> allTokens = new TreeSet<>(fixedTokens);
    addGroup(allTokens, ARITHMETIC_OPS, "s.expr.expected-tokens.arithmetic", analyzedTokens);
    addGroup(allTokens, COMPARISON_OPS, "s.expr.expected-tokens.comparison", analyzedTokens);
    // For example, all four arithmetic operators plus LT give the arithmetic label, then LT's
    // canonical representation; with MINUS missing, the three arithmetic operators present are
    // listed one by one instead.
    addGroup(allTokens, LOGICAL_BIN_OPS, "s.expr.expected-tokens.logical-bin", analyzedTokens);
    // The rest go as is
    allTokens.stream()
      .map(FixedToken::getCanonicalRepresentation)
      .forEach(analyzedTokens::add);
    return analyzedTokens.build();
  }

  /**
   * Removing the family's tokens keeps them from being listed again among the leftovers.
   */
  private void addGroup(Set<ExprFixedToken> allTokens, Set<ExprFixedToken> group, String key,
    ImmutableList.Builder<String> analyzedTokens)
  {
    if (allTokens.containsAll(group)) {
      allTokens.removeAll(group);
      analyzedTokens.add(getI18n().getText(key));
    }
  }

  /**
   * Labels are localized for the user that StructureAuth reports for the current call.
   */
  private I18nHelper getI18n() {
    return myServices.getI18n().getInstance(StructureAuth.getUser());
  }

  private ExprNuance collectNuance(Collection<ExprFunction> functions) {
    ExprNuanceImpl nuance = new ExprNuanceImpl();
    // Each function adds its dependencies to the one shared collector.
    functions.forEach(f -> f.collectNuance(nuance));
    return nuance;
  }

  /**
   * One object serves both as the collector written during collectNuance and as the nuance handed
   * to the executor.
   */
  private static class ExprNuanceImpl implements ExprNuance, ExprNuanceCollector {
    private final EnumSet<Dependency> myDependencies = EnumSet.noneOf(Dependency.class);
    /**
     * Readers get a read-only live view, so dependencies added through dependsOn show up in it.
     */
    private final Set<Dependency> myDependenciesView = Collections.unmodifiableSet(Collections.synchronizedSet(myDependencies));

    @Override
    public Set<Dependency> getExtraDependencies() {
      return myDependenciesView;
    }

    @Override
    public void dependsOn(Dependency dependency) {
      myDependencies.add(dependency);
    }
  }
}
