/*
 * Builds a chain of chainable function calls in which each call takes the previous call's node as
 * its first argument, then evaluates the whole chain from one seed value. Calls are added one at a
 * time through add, which accepts only a node that continues the current tail. Once execution
 * meets an array value with more than one step left, it switches to stream mode. From then on, the
 * middle steps transform the stream and the last step reduces it to one value.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprIntermediateFunction;
import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.atlassian.jira.util.lang.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CallChain {
  /**
   * Pairs are kept in call order, so the first pair's node holds the seed as its first argument,
   * and the last pair is the tail that new calls must attach to.
   */
  private final List<Pair<ExprChainableFunction, ExprNode.Function>> myPairs = new ArrayList<>();

  /**
   * A node continues the chain only if it is a function node with at least one argument. When the
   * chain is non-empty, that first argument must also be the very same node object as the tail,
   * compared by reference. Any function node with arguments can start an empty chain.
   */
  public boolean isContinuation(ExprNode node) {
    if (node instanceof ExprNode.Function) {
      ExprNode.Function functionNode = (ExprNode.Function) node;
      List<ExprNode> arguments = functionNode.getArguments();
      if (arguments.isEmpty()) return false;
      if (myPairs.isEmpty()) return true;
      return arguments.get(0) == myPairs.get(myPairs.size() - 1).second();
    } else {
      return false;
    }
  }

  /**
   * The chain counts as terminated when its last function is not an ExprIntermediateFunction,
   * which means it reduces to a final value rather than passing a stream on.
   */
  public boolean isTerminated() {
    if (myPairs.isEmpty())
      // empty chain
      return false;
    boolean intermediate = myPairs.get(myPairs.size() - 1).first() instanceof ExprIntermediateFunction;
    return !intermediate;
  }

  /**
   * Returns false, and leaves the chain unchanged, when the function is not chainable or the node
   * does not continue the tail.
   */
  public boolean add(ExprNode.Function functionNode, ExprFunction function) {
    if (function instanceof ExprChainableFunction && isContinuation(functionNode)) {
      return myPairs.add(Pair.of(((ExprChainableFunction) function), functionNode));
    } else {
      return false;
    }
  }

  /**
   * Appends the other chain's pairs as they are, without checking that they continue this chain's
   * tail.
   */
  public void addAll(CallChain chain) {
    myPairs.addAll(chain.myPairs);
  }

  public ExprNode.Function getLatestFunctionNode() {
    if (myPairs.isEmpty()) {
      return null;
    } else {
      return myPairs.get(myPairs.size() - 1).second();
    }
  }

  /**
   * Throws on an empty chain; callers must add at least one pair first.
   */
  public ExprNode getSeedNode() {
    return myPairs.get(0).second().getArguments().get(0);
  }

  /**
   * The supplier gets each call's arguments without the first, chained one, plus the function
   * name. For example, a seed array with two steps becomes a stream at step 0; step 0 then passes
   * it through its intermediate function and step 1 reduces it.
   */
  public ExprValue execute(ExprValue seedValue, BiFunction<List<ExprNode>, String, ExprFunctionArguments> argumentsSupplier) {
    Stream<ExprValue> stream = null;
    ExprValue value = seedValue;
    for (int index = 0; index < myPairs.size(); index++) {
      Pair<ExprChainableFunction, ExprNode.Function> pair = myPairs.get(index);
      String functionName = pair.second().getFunctionName();
      List<ExprNode> argumentsList = pair.second().getArguments();
      ExprFunctionArguments arguments = argumentsSupplier.apply(argumentsList.subList(1, argumentsList.size()), functionName);

      if (stream == null) {
        // Streaming starts only with at least two steps remaining, so an array met at the last
        // step goes to a plain apply as argument 0.
        if ((value instanceof ArrayExprValue) && (myPairs.size() - index > 1)) {
          stream = value.toArrayValue().stream();
          // we continue below
        } else {
          // simple evaluation
          value = pair.first().apply(arguments.addArgument(0, value));
          continue;
        }
      }

      if (myPairs.size() - index == 1) {
        value = pair.first().reduce(stream, arguments);
      } else {
        // In stream mode every step before the last must be an ExprIntermediateFunction, or this
        // cast fails.
        ExprIntermediateFunction intermediateFunction = (ExprIntermediateFunction) pair.first();
        stream = intermediateFunction.apply(stream, arguments);
      }
    }
    return value;
  }

  public int size() { return myPairs.size(); }
  
  /**
   * Joins the call names with "+", so a chain of calls a then b gives "a+b".
   */
  public String provideFunctionName() {
    return myPairs.stream().map(p -> p.second().getFunctionName()).collect(Collectors.joining("+"));
  }

  @Override
  public String toString() {
    if (size() == 0) return "empty call chain";
    // Renders the seed node, then ".name(args)" for each call, leaving out the chained first
    // argument.
    return myPairs.stream().map(Pair::second).map(f ->
      f.getArguments().subList(1, f.getArguments().size()).stream().map(Object::toString).collect(Collectors.joining(",", "." + f.getFunctionName() + "(", ")"))
    ).collect(Collectors.joining("", getSeedNode().toString(), ""));
  }
}
