/*
 * Holds what one parse produced. The public constructor is for a successful parse and passes no
 * expected tokens; the package-level one also allows a null root, which is how the parser reports
 * failure. Success depends on the root alone; on failure the root and both range maps are null,
 * while the source text and comment ranges are still given.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.structure.commons.util.IntRange;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The outcome of parsing: on success the tree with the source ranges of its nodes (for lambdas and
 * aggregations also those of parameters and modifiers), on failure what was expected where.
 * Comment ranges are there in both cases.
 */
public class ExprParseResult {
  @NotNull
  private final String myExpression;
  @Nullable
  private final ExprNode myRootNode;
  /**
   * The parser fills this as an identity map, so a lookup needs the very node object taken from
   * this tree.
   */
  @Nullable
  private final Map<ExprNode, IntRange> myRanges;
  @Nullable
  private final Map<ExprNode, List<IntRange>> myParameterRanges;
  @NotNull
  private final Collection<IntRange> myComments;
  @Nullable
  private final ExpectedTokens myExpectedTokens;

  public ExprParseResult(@NotNull String expression, @NotNull ExprNode rootNode, @NotNull Map<ExprNode, IntRange> ranges,
    @NotNull Map<ExprNode, List<IntRange>> parameterRanges, @NotNull Collection<IntRange> comments)
  {
    this(expression, rootNode, ranges, parameterRanges, comments, null);
  }

  ExprParseResult(@NotNull String expression, @Nullable ExprNode rootNode, @Nullable Map<ExprNode, IntRange> ranges,
    @Nullable Map<ExprNode, List<IntRange>> parameterRanges, @NotNull Collection<IntRange> comments, @Nullable ExpectedTokens expectedTokens)
  {
    myExpression = expression;
    myRootNode = rootNode;
    myRanges = ranges;
    myParameterRanges = parameterRanges;
    myComments = comments;
    myExpectedTokens = expectedTokens;
  }

  /**
   * Check this before reading the root or the range maps, which are null after a failed parse.
   */
  public boolean isSuccessful() {
    return myRootNode != null;
  }

  @NotNull
  public String getExpression() {
    return myExpression;
  }

  @Nullable
  public ExprNode getRootNode() {
    return myRootNode;
  }

  @Nullable
  public Map<ExprNode, IntRange> getRanges() {
    return myRanges;
  }

  @Nullable
  public Map<ExprNode, List<IntRange>> getParameterRanges() {
    return myParameterRanges;
  }

  @NotNull
  public Collection<IntRange> getComments() {
    return myComments;
  }

  /**
   * Null when parsing succeeded.
   */
  @Nullable
  public ExpectedTokens getExpectedTokens() {
    return myExpectedTokens;
  }
}
