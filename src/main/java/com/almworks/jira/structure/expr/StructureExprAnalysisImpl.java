/*
 * Holds analysis results exactly as passed in and derives only isValid and isResolved from them.
 * The lists and map are kept by reference, so later changes by the caller would show through the
 * getters.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.structure.commons.util.IntRange;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class StructureExprAnalysisImpl implements StructureExprAnalysis {
  private final List<NameUsage> myUsedVariables;
  private final List<FunctionUsage> myUsedFunctions;
  private final List<AggregationUsage> myUsedAggregations;
  private final List<IntRange> myComments;
  private final Map<IntRange, I18nText> myValidationErrors;
  private final ParseError myParseError;
  private final String myExpression;
  private final int myComplexity;

  /**
   * The parser calls this with empty usage lists, an empty error map, a parse error and complexity
   * zero on failure, and with a null parse error otherwise.
   */
  public StructureExprAnalysisImpl(List<NameUsage> usedVariables, List<FunctionUsage> usedFunctions, List<AggregationUsage> usedAggregations,
    List<IntRange> comments, Map<IntRange, I18nText> validationErrors, ParseError parseError, String expression, int complexity)
  {
    myUsedVariables = usedVariables;
    myUsedFunctions = usedFunctions;
    myUsedAggregations = usedAggregations;
    myComments = comments;
    myValidationErrors = validationErrors;
    myParseError = parseError;
    myExpression = expression;
    myComplexity = complexity;
  }

  @Override
  @NotNull
  public String getExpression() {
    return myExpression;
  }

  /**
   * Null after a successful parse, matching the interface's nullable contract.
   */
  @Override
  public ParseError getParseError() {
    return myParseError;
  }

  @Override
  @NotNull
  public Map<IntRange, I18nText> getValidationErrors() {
    return myValidationErrors;
  }

  @Override
  @NotNull
  public List<NameUsage> getUsedVariables() {
    return myUsedVariables;
  }

  @Override
  @NotNull
  public List<FunctionUsage> getUsedFunctions() {
    return myUsedFunctions;
  }

  @Override
  @NotNull
  public List<AggregationUsage> getUsedAggregations() {
    return myUsedAggregations;
  }

  @Override
  @NotNull
  public List<IntRange> getComments() {
    return myComments;
  }

  @Override
  public int getComplexity() {
    return myComplexity;
  }

  @Override
  public boolean isValid() {
    // Both checks are needed: a parse failure arrives with an empty validation map, so the map
    // alone would report it as valid.
    return myParseError == null && myValidationErrors.isEmpty();
  }

  @Override
  public boolean isResolved() {
    // allMatch is true on an empty stream, so an expression without functions or aggregations,
    // including one that failed to parse, counts as resolved.
    return myUsedFunctions.stream().allMatch(FunctionUsage::isResolved)
      && myUsedAggregations.stream().allMatch(AggregationUsage::isResolved);
  }
}
