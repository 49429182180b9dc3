/*
 * Computes, bottom-up, the set of variable names each expression node reads from outside itself. A
 * variable yields its own name, literals and aggregations yield nothing, and declarations and
 * lambdas drop the names they bind. Results are stored in the map only for functions, invocations,
 * declarations and lambdas.
 */
package com.almworks.jira.structure.expr.executor.debug;

import com.almworks.jira.structure.expr.ExprNode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UsedVariablesVisitor implements ExprNode.Visitor<Set<String>> {
  private final Map<ExprNode, Set<String>> myUsedVariables = new HashMap<>();

  public static Map<ExprNode, Set<String>> getUsedVariables(ExprNode root) {
    UsedVariablesVisitor visitor = new UsedVariablesVisitor();
    root.accept(visitor);
    return visitor.myUsedVariables;
  }

  @Override
  public Set<String> visitFunction(ExprNode.Function f) {
    Set<String> vars = f.getArguments().stream()
      .flatMap(en -> en.accept(this).stream())
      .collect(Collectors.toSet());
    myUsedVariables.put(f, vars);
    return vars;
  }

  @Override
  public Set<String> visitInvocation(ExprNode.Invocation f) {
    Set<String> vars = Stream.concat(Stream.of(f.getTarget()), f.getArguments().stream())
      .flatMap(en -> en.accept(this).stream())
      .collect(Collectors.toSet());
    myUsedVariables.put(f, vars);
    return vars;
  }

  @Override
  public Set<String> visitVariable(ExprNode.Variable v) {
    return Collections.singleton(v.getName());
  }

  @Override
  public Set<String> visitLiteral(ExprNode.Literal c) {
    return Collections.emptySet();
  }

  @Override
  public Set<String> visitAggregation(ExprNode.Aggregation c) {
    return Collections.emptySet();
  }

  @Override
  public Set<String> visitVariableDeclaration(ExprNode.VariableDeclaration v) {
    // For a declaration the map keeps only the value's names, while the caller gets those plus the
    // body's free names. For example, declaring x from a, with a body using x and b, stores {a}
    // and returns {a, b}; a use of x inside its own value is not removed.
    Set<String> valueVars = v.getValue().accept(this);
    HashSet<String> exprVars = new HashSet<>(v.getExpression().accept(this));
    exprVars.remove(v.getName());
    myUsedVariables.put(v, valueVars);
    return Stream.of(valueVars, exprVars).flatMap(Collection::stream).collect(Collectors.toSet());
  }

  @Override
  public Set<String> visitLambda(ExprNode.Lambda l) {
    HashSet<String> vars = new HashSet<>(l.getBody().accept(this));
    // Parameters are removed from the body's names: a body using p and q under parameter p yields
    // {q}.
    l.getParameters().forEach(vars::remove);
    myUsedVariables.put(l, vars);
    return vars;
  }
}
