package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.parser.TraverseVisitor;

/**
 * This visitor counts the nodes of an expression tree, counting lambda parameters as well
 */
public class CountingVisitor extends TraverseVisitor {
  /**
   * Never reset, so a second count() on the same instance adds to the previous total.
   */
  private int myCounter;

  public int count(ExprNode root) {
    scan(root);
    return myCounter;
  }

  @Override
  public void afterScan(ExprNode node) {
    myCounter++;
  }

  @Override
  public Void visitLambda(ExprNode.Lambda l) {
    // Parameters are names rather than nodes, so they are added here; a lambda with two parameters
    // adds 2 to its node count.
    myCounter += l.getParameters().size();
    return super.visitLambda(l);
  }
}
