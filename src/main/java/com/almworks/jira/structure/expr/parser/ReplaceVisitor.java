/*
 * Rebuilds an expression tree bottom-up: each visit method first replaces a node's children
 * through replace and then returns either the original node, when every child came back unchanged
 * by identity, or a new node built from the new children. Subclasses override visit methods to
 * swap in different nodes. Every replacement made through replace(node) passes the source range
 * and parameter ranges of the old node to the new one in this visitor's own maps. Callers read
 * those maps after the rebuild through getRanges and getParameterRanges.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.structure.commons.util.IntRange;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rebuilds a tree: each visit returns the node to put in place of the visited one. A node whose
 * children did not change is returned as it is, so callers see changes by identity. A new node
 * takes over the source ranges of the node it replaces.
 */
public class ReplaceVisitor implements ExprNode.Visitor<ExprNode> {
  /**
   * Keyed by node identity: two separate nodes that are structurally alike still keep their own
   * ranges.
   */
  private final Map<ExprNode, IntRange> myRanges;
  private final Map<ExprNode, List<IntRange>> myParameterRanges;

  public ReplaceVisitor(@Nullable Map<ExprNode, IntRange> ranges, @Nullable Map<ExprNode, List<IntRange>> parameterRanges) {
    // The given maps are copied into new identity maps, so entries added while replacing stay in
    // this visitor and the caller's maps are not changed.
    myRanges = ranges == null ? new IdentityHashMap<>() : new IdentityHashMap<>(ranges);
    myParameterRanges = parameterRanges == null ? new IdentityHashMap<>() : new IdentityHashMap<>(parameterRanges);
  }

  @NotNull
  public ExprNode replace(@NotNull ExprNode node) {
    ExprNode result = node.accept(this);
    // Ranges move only when the node was really swapped; an unchanged node already has its own
    // entry.
    if (result != node) inheritRange(node, result);
    return result;
  }

  /**
   * The same list when no element changed.
   */
  @NotNull
  public List<ExprNode> replace(@NotNull List<ExprNode> nodes) {
    List<ExprNode> result = null;
    // For example, if only the second of three arguments changes, the list is copied once and only
    // index 1 is set; if nothing changes, no copy is made.
    for (int i = 0; i < nodes.size(); i++) {
      ExprNode node = replace(nodes.get(i));
      if (node != nodes.get(i)) {
        // The copy is made lazily on the first change, so an untouched list keeps its identity,
        // and the visit methods depend on that identity.
        if (result == null) result = new ArrayList<>(nodes);
        result.set(i, node);
      }
    }
    return result == null ? nodes : result;
  }

  /**
   * The ranges of original are given to replacement, unless it has its own.
   */
  protected void inheritRange(@NotNull ExprNode original, @NotNull ExprNode replacement) {
    IntRange range = myRanges.get(original);
    if (range != null) myRanges.putIfAbsent(replacement, range);
    List<IntRange> parameterRanges = myParameterRanges.get(original);
    if (parameterRanges != null) myParameterRanges.putIfAbsent(replacement, parameterRanges);
  }

  @NotNull
  public Map<ExprNode, IntRange> getRanges() {
    return myRanges;
  }

  @NotNull
  public Map<ExprNode, List<IntRange>> getParameterRanges() {
    return myParameterRanges;
  }

  @Override
  public ExprNode visitFunction(ExprNode.Function f) {
    List<ExprNode> arguments = replace(f.getArguments());
    // The new Function gets no range here; replace(f), the caller, then copies f's range to it
    // through inheritRange.
    return arguments == f.getArguments() ? f : new ExprNode.Function(f.getFunctionName(), arguments, true);
  }

  @Override
  public ExprNode visitInvocation(ExprNode.Invocation f) {
    ExprNode target = replace(f.getTarget());
    List<ExprNode> arguments = replace(f.getArguments());
    // A change to either the target or any argument rebuilds the invocation.
    return target == f.getTarget() && arguments == f.getArguments() ? f : new ExprNode.Invocation(target, arguments, true);
  }

  @Override
  public ExprNode visitVariable(ExprNode.Variable v) {
    return v;
  }

  @Override
  public ExprNode visitLiteral(ExprNode.Literal c) {
    return c;
  }

  @Override
  public ExprNode visitAggregation(ExprNode.Aggregation c) {
    ExprNode expression = c.getExpression();
    ExprNode replaced = expression == null ? null : replace(expression);
    // An aggregation with no expression has null on both sides, so it is returned as it is.
    return replaced == expression ? c : new ExprNode.Aggregation(c.getAggregationName(), c.getModifiers(), replaced, c.getExpressionString());
  }

  @Override
  public ExprNode visitVariableDeclaration(ExprNode.VariableDeclaration v) {
    ExprNode value = replace(v.getValue());
    ExprNode expression = replace(v.getExpression());
    // The name is kept; only the value and the expression in which the variable is used are
    // rebuilt.
    return value == v.getValue() && expression == v.getExpression() ? v : new ExprNode.VariableDeclaration(v.getName(), value, expression);
  }

  @Override
  public ExprNode visitLambda(ExprNode.Lambda l) {
    ExprNode body = replace(l.getBody());
    // The parameters and the implicit flag are carried over; only the body can change.
    return body == l.getBody() ? l : new ExprNode.Lambda(l.getParameters(), body, l.isImplicit());
  }
}
