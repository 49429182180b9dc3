/*
 * Builds a child-to-parent map for an expression tree by keeping a stack of the nodes whose scan
 * is still open. When a node's scan finishes and it is popped, the node now on top of the stack is
 * its parent, and the pair is kept only if the caller's predicate accepts (child, parent).
 */
package com.almworks.jira.structure.expr.executor.debug;

import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.expr.parser.TraverseVisitor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BiPredicate;

public class ParentVisitor extends TraverseVisitor {
  private final BiPredicate<ExprNode, ExprNode> myPredicate;
  /**
   * Keyed by object identity, so two equal-looking subtrees at different places get separate
   * entries; the root never gets an entry because nothing is below it on the stack.
   */
  private final Map<ExprNode, ExprNode> myParents = new IdentityHashMap<>();
  private final Deque<ExprNode> myStack = new ArrayDeque<>();

  public static Map<ExprNode, ExprNode> collectParents(ExprNode root, BiPredicate<ExprNode, ExprNode> predicate) {
    ParentVisitor parentVisitor = new ParentVisitor(predicate);
    parentVisitor.scan(root);
    assert parentVisitor.myStack.isEmpty();
    return parentVisitor.myParents;
  }

  private ParentVisitor(BiPredicate<ExprNode, ExprNode> predicate) {
    myPredicate = predicate;
  }

  @Override
  public void beforeScan(ExprNode node) {
    myStack.push(node);
  }

  @Override
  public void afterScan(ExprNode node) {
    ExprNode value = myStack.pop();
    assert value == node;
    ExprNode parent = myStack.peek();
    if (parent != null && myPredicate.test(node, parent)) {
      myParents.put(node, parent);
    }
  }
}
