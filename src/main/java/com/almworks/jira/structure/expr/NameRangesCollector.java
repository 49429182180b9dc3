package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.expr.parser.TraverseVisitor;
import com.almworks.structure.commons.util.IntRange;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Collects where each name is used, for the expression analysis: functions, aggregations, free
 * variables and the local variables (declarations and lambda parameters) with their uses.
 * Aggregation expressions are visited too, since their variables are bound the same way.
 */
class NameRangesCollector extends TraverseVisitor {
  final Map<String, List<IntRange>> myFunRanges = new HashMap<>();
  final Map<String, AggregationRanges> myAggrRanges = new LinkedHashMap<>();
  final Map<String, List<IntRange>> myVarRanges = new HashMap<>();
  final List<LocalVariableRanges> myFreeVarRanges = new ArrayList<>();

  private final Map<ExprNode, IntRange> myRanges;
  private final Map<ExprNode, List<IntRange>> myParameterRanges;
  /**
   * The locals in scope, innermost first.
   */
  private final Deque<LocalVariableRanges> myScope = new ArrayDeque<>();

  NameRangesCollector(@Nullable Map<ExprNode, IntRange> ranges, @Nullable Map<ExprNode, List<IntRange>> parameterRanges) {
    myRanges = ranges == null ? Collections.emptyMap() : ranges;
    myParameterRanges = parameterRanges == null ? Collections.emptyMap() : parameterRanges;
  }

  static String getCanonicalName(String name) {
    return ExprExecutorUtil.canonicalName(name);
  }

  @Override
  public Void visitFunction(ExprNode.Function f) {
    // a function without a range of its own (a merged operator, an interpolation) is not listed, so
    // each listed function has a first occurrence
    IntRange range = myRanges.get(f);
    if (isRange(range)) myFunRanges.computeIfAbsent(f.getFunctionName(), k -> new ArrayList<>()).add(range);
    return super.visitFunction(f);
  }

  @Override
  public Void visitVariable(ExprNode.Variable v) {
    IntRange range = myRanges.get(v);
    for (LocalVariableRanges local : myScope) {
      if (local.myDeclarationName.equals(v.getName())) {
        if (isRange(range)) local.myRanges.add(range);
        return null;
      }
    }
    if (isRange(range)) myVarRanges.computeIfAbsent(v.getName(), k -> new ArrayList<>()).add(range);
    return null;
  }

  @Override
  public Void visitAggregation(ExprNode.Aggregation c) {
    IntRange range = myRanges.get(c);
    if (isRange(range)) myAggrRanges.computeIfAbsent(c.getAggregationName(), AggregationRanges::new).ranges.add(range);
    return super.visitAggregation(c);
  }

  /**
   * The value is visited before the name comes into scope, as the executor evaluates it.
   */
  @Override
  public Void visitVariableDeclaration(ExprNode.VariableDeclaration v) {
    scan(v.getValue());
    myScope.push(local(v.getName(), myRanges.get(v)));
    scan(v.getExpression());
    myScope.pop();
    return null;
  }

  @Override
  public Void visitLambda(ExprNode.Lambda l) {
    List<IntRange> ranges = myParameterRanges.get(l);
    List<String> parameters = l.getParameters();
    for (int i = 0; i < parameters.size(); i++) {
      myScope.push(local(parameters.get(i), ranges == null || i >= ranges.size() ? null : ranges.get(i)));
    }
    scan(l.getBody());
    parameters.forEach(p -> myScope.pop());
    return null;
  }

  private LocalVariableRanges local(String name, IntRange declarationRange) {
    LocalVariableRanges local = new LocalVariableRanges(name, declarationRange);
    myFreeVarRanges.add(local);
    return local;
  }

  private static boolean isRange(IntRange range) {
    return range != null && !range.equals(IntRange.ZERO);
  }

  static class AggregationRanges {
    final String name;
    final List<IntRange> ranges = new ArrayList<>();

    AggregationRanges(String name) {
      this.name = name;
    }
  }

  static class LocalVariableRanges {
    final String myDeclarationName;
    @Nullable
    final IntRange myDeclarationRange;
    final List<IntRange> myRanges = new ArrayList<>();

    LocalVariableRanges(String declarationName, @Nullable IntRange declarationRange) {
      myDeclarationName = declarationName;
      myDeclarationRange = declarationRange;
    }
  }
}
