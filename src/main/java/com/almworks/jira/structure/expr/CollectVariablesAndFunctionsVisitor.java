/*
 * Walks an expression tree once and fills the collections passed to the constructor: free variable
 * names, functions resolved by name, aggregations keyed by their formula text, and call chains
 * keyed by the node that ends them. beforeScan and afterScan keep a node stack and a call-chain
 * stack in step, one entry per node being scanned. Each function node adds itself to the chain on
 * top of the stack, and afterScan either merges a finished chain into the parent's chain or stores
 * it. Names from variable declarations and lambda parameters are pushed while their scope is
 * scanned, so references to them are not reported as variables.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.executor.CallChain;
import com.almworks.jira.structure.expr.parser.TraverseVisitor;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * This visitor collects variables and function names from expression tree
 */
public class CollectVariablesAndFunctionsVisitor extends TraverseVisitor {
  private final Set<String> myVariables;
  private final Map<String, ExprFunction> myFunctions;
  private final Map<String, ExprAggregationWrapper> myAggregations;
  private final Map<ExprNode, CallChain> myCallChains;
  private final ExprFunctionProvider myFunctionProvider;
  private final ExprAggregationProvider myAggregationProvider;

  /**
   * Names in scope for the current scan position; pop removes the most recently pushed name, so
   * nested declarations of one name unwind correctly.
   */
  private final Deque<String> myLocalVariables = new ArrayDeque<String>();

  /**
   * Holds one chain per node currently being scanned, pushed in beforeScan and popped in
   * afterScan, always the same depth as myNodeStack.
   */
  private final Deque<CallChain> myCallChainStack = new ArrayDeque<CallChain>();
  private final Deque<ExprNode> myNodeStack = new ArrayDeque<ExprNode>();

  CollectVariablesAndFunctionsVisitor(Set<String> variables, Map<String, ExprFunction> functions, Map<String, ExprAggregationWrapper> aggregations,
    Map<ExprNode, CallChain> callChains, ExprFunctionProvider functionProvider, ExprAggregationProvider aggregationProvider)
  {
    myVariables = variables;
    myFunctions = functions;
    myAggregations = aggregations;
    myCallChains = callChains;
    myFunctionProvider = functionProvider;
    myAggregationProvider = aggregationProvider;
   
  }

  @Override
  public void beforeScan(ExprNode node) {
    myCallChainStack.push(new CallChain());
    myNodeStack.push(node);
  }

  @Override
  public void afterScan(ExprNode node) {
    ExprNode currentNode = myNodeStack.pop();
    assert currentNode == node;
    // parent is null only for the root, so the root's chain can never be merged upward.
    ExprNode parent = myNodeStack.peek();
    CallChain chain = myCallChainStack.pop();
    // A chain moves up to the parent only if this node is its latest function, it is not
    // terminated, and the parent continues it. Otherwise it is stored under its latest function
    // node only when it has two or more links, so a chain with a single call is dropped.
    if (chain.getLatestFunctionNode() == node && parent != null && !chain.isTerminated() && chain.isContinuation(parent)) {
      myCallChainStack.peek().addAll(chain);
    } else if (chain.size() > 1) {
      myCallChains.put(chain.getLatestFunctionNode(), chain);
    }
  }

  @Override
  public Void visitFunction(ExprNode.Function f) {
    // The superclass traversal runs before f is added to the chain on top of the stack.
    super.visitFunction(f);
    // computeIfAbsent resolves each name once per map; later calls with the same name reuse the
    // stored function.
    ExprFunction function = myFunctions.computeIfAbsent(f.getFunctionName(), this::resolveFunction);
    myCallChainStack.peek().add(f, function);
    return null;
  }

  @Override
  public Void visitVariable(ExprNode.Variable v) {
    // A name declared by an enclosing declaration or lambda is local and is not reported.
    if (!myLocalVariables.contains(v.getName())) {
      myVariables.add(v.getName());
    }
    return null;
  }

  @Override
  public Void visitVariableDeclaration(ExprNode.VariableDeclaration v) {
    // The value is scanned before the name is pushed, so a use of the name inside its own value
    // counts as a free variable; only the expression sees it as local.
    scan(v.getValue());
    myLocalVariables.push(v.getName());
    scan(v.getExpression());
    myLocalVariables.pop();
    return null;
  }

  @Override
  public Void visitLambda(ExprNode.Lambda l) {
    // Parameters are pushed only for the body and popped by the same count afterwards, restoring
    // the outer scope.
    l.getParameters().forEach(myLocalVariables::push);
    scan(l.getBody());
    l.getParameters().forEach(v -> myLocalVariables.pop());
    return null;
  }

  @Override
  public Void visitAggregation(ExprNode.Aggregation c) {
    // The full aggregation text is the map key, so a repeated identical aggregation overwrites the
    // earlier entry. The aggregation's inner expression is not scanned here. The construct may be
    // null for an unknown name.
    String formula = c.toString();
    String innerFormula = c.getExpressionString();
    ExprAggregation construct = myAggregationProvider.getAggregation(c.getAggregationName());
    myAggregations.put(formula, new ExprAggregationWrapper(formula, innerFormula, construct, c.getModifiers()));
    return null;
  }

  @NotNull
  private ExprFunction resolveFunction(String name) {
    ExprFunction f = myFunctionProvider.getFunction(name);
    if (f == null) {
      f = (ExprFunctionArguments args) -> SpecialExprValue.UNKNOWN_FUNCTION;
    }
    return f;
  }
}
