package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.ExprNode;

import org.jetbrains.annotations.NotNull;

/**
 * Visits a whole tree, children after their parent is entered. beforeScan and afterScan run around
 * every node that is scanned; subclasses override the visit methods to change how a node's
 * children are visited.
 */
public class TraverseVisitor implements ExprNode.Visitor<Void> {
  public void scan(@NotNull ExprNode node) {
    beforeScan(node);
    node.accept(this);
    afterScan(node);
  }

  public void beforeScan(ExprNode node) {
  }

  public void afterScan(ExprNode node) {
  }

  @Override
  public Void visitFunction(ExprNode.Function f) {
    f.getArguments().forEach(this::scan);
    return null;
  }

  @Override
  public Void visitInvocation(ExprNode.Invocation f) {
    scan(f.getTarget());
    f.getArguments().forEach(this::scan);
    return null;
  }

  @Override
  public Void visitVariable(ExprNode.Variable v) {
    return null;
  }

  @Override
  public Void visitLiteral(ExprNode.Literal c) {
    return null;
  }

  @Override
  public Void visitAggregation(ExprNode.Aggregation c) {
    if (c.getExpression() != null) scan(c.getExpression());
    return null;
  }

  @Override
  public Void visitVariableDeclaration(ExprNode.VariableDeclaration v) {
    scan(v.getValue());
    scan(v.getExpression());
    return null;
  }

  @Override
  public Void visitLambda(ExprNode.Lambda l) {
    scan(l.getBody());
    return null;
  }
}
