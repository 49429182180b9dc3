/*
 * Describes what analysing an expression yields: either a parse error giving where parsing stopped
 * and which tokens would have been accepted there, or the names the expression uses, each with the
 * source ranges where it appears. It also carries comment ranges, localized validation errors
 * keyed by range, and a complexity count. NameUsage pairs a name with its ranges, and its
 * subclasses add a declaration range for local variables or looked-up info for functions and
 * aggregations, where null info marks the name as unknown. isValid and isResolved sum up these
 * parts.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.structure.commons.util.IntRange;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.Immutable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StructureExprAnalysis {
  /**
   * One failure position, given both as a single index and as line and column, plus what the
   * parser could have accepted there.
   */
  @Immutable
  class ParseError {
    private final int myErrorIndex;
    private final int myErrorLine;
    private final int myErrorCol;
    private final Collection<String> myExpectedTokens;
    private final boolean myIdentifierExpected;
    private final boolean myLiteralExpected;

    /**
     * The expected-token collection is stored as passed, without a copy or read-only wrapper.
     */
    ParseError(int errorIndex, int errorLine, int errorCol, Collection<String> expectedTokens, boolean identifierExpected, boolean literalExpected) {
      myErrorIndex = errorIndex;
      myErrorCol = errorCol;
      myErrorLine = errorLine;
      myExpectedTokens = expectedTokens;
      myIdentifierExpected = identifierExpected;
      myLiteralExpected = literalExpected;
    }

    public int getErrorIndex() {
      return myErrorIndex;
    }

    public int getErrorLine() {
      return myErrorLine;
    }

    public int getErrorCol() {
      return myErrorCol;
    }

    @NotNull
    public Collection<String> getExpectedTokens() {
      return myExpectedTokens;
    }

    /**
     * True when an identifier would also have been accepted at the error position, besides the
     * fixed tokens.
     */
    public boolean isIdentifierExpected() {
      return myIdentifierExpected;
    }

    public boolean isLiteralExpected() {
      return myLiteralExpected;
    }
  }

  /**
   * A name and every source range where it occurs.
   */
  @Immutable
  class NameUsage {
    private final String myName;
    private final List<IntRange> myRanges;

    NameUsage(String name, List<IntRange> ranges) {
      myName = name;
      // A read-only view over the caller's list, not a copy, so the order the caller gave the list
      // is the order readers see.
      myRanges = Collections.unmodifiableList(ranges);
    }

    public String getName() {
      return myName;
    }

    public List<IntRange> getRanges() {
      return myRanges;
    }

    /**
     * Null when there are no ranges; the parser drops variable usages whose first occurrence is
     * null before sorting them.
     */
    public IntRange getFirstOccurrence() {
      return myRanges.isEmpty() ? null : myRanges.get(0);
    }
  }

  @Immutable
  class LocalVariableUsage extends NameUsage {
    private final IntRange myDeclaration;

    public LocalVariableUsage(IntRange myDeclaration, String name, List<IntRange> ranges) {
      super(name, ranges);
      this.myDeclaration = myDeclaration;
    }

    public IntRange getDeclaration() {
      return myDeclaration;
    }

    @Override
    public IntRange getFirstOccurrence() {
      // The declaration wins when present, so a local variable is placed by where it is declared,
      // not by its first use.
      return myDeclaration == null ? super.getFirstOccurrence() : myDeclaration;
    }
  }

  /**
   * A null function info means the provider did not know the name, which makes the whole analysis
   * unresolved.
   */
  @Immutable
  class FunctionUsage extends NameUsage {
    private final ExprFunctionInfo myFunctionInfo;

    FunctionUsage(String name, List<IntRange> ranges, ExprFunctionInfo functionInfo) {
      super(name, ranges);
      myFunctionInfo = functionInfo;
    }

    public boolean isResolved() {
      return getFunctionInfo() != null;
    }

    public ExprFunctionInfo getFunctionInfo() {
      return myFunctionInfo;
    }
  }

  @Immutable
  class AggregationUsage extends NameUsage {
    private final ExprAggregationInfo myAggregationInfo;

    AggregationUsage(String name, List<IntRange> ranges, ExprAggregationInfo aggregationInfo) {
      super(name, ranges);
      myAggregationInfo = aggregationInfo;
    }

    public boolean isResolved() {
      return myAggregationInfo != null;
    }

    public ExprAggregationInfo getAggregationInfo() {
      return myAggregationInfo;
    }
  }

  @NotNull
  String getExpression();

  /**
   * Empty when validation found nothing; it is one of the two conditions for isValid.
   */
  @NotNull
  Map<IntRange, I18nText> getValidationErrors();

  /**
   * Parse error, or null if the expression was parsed successfully.
   */
  @Nullable
  ParseError getParseError();

  @NotNull
  List<NameUsage> getUsedVariables();

  @NotNull
  List<FunctionUsage> getUsedFunctions();

  @NotNull
  List<AggregationUsage> getUsedAggregations();

  @NotNull
  List<IntRange> getComments();

  /**
   * Zero when the expression failed to parse.
   */
  int getComplexity();

  boolean isValid();

  /**
   * Returns true if all used functions and aggregations are known.
   */
  boolean isResolved();
}
