/*
 * Rewrites a parsed expression tree by extending ReplaceVisitor, returning new nodes only where
 * something changed and reusing the original nodes elsewhere. Names declared by local variables
 * and lambda parameters are kept on a scope stack. A call to such a name becomes a variable
 * invocation unless a function with that name exists. A two-argument access call whose second
 * argument is a string literal gets a canonical field name. For every other known function,
 * arguments at positions that consume an implicit lambda are wrapped in one when they mention $,
 * tracked through a stack of flags.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.expr.parser.ExprParseResult;
import com.almworks.jira.structure.expr.parser.ReplaceVisitor;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.StringExprValue;
import com.almworks.jira.structure.util.BooleanRef;
import com.almworks.structure.commons.util.IntRange;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

/**
 * <p>Applies post-processing to the parsed expression:</p>
 * <ul>
 *     <li>Transforms function calls to local variables and lambdas to invocation;</li>
 *     <li>Canonicalizes field names used as a string literal with {@code access} function.</li>
 * </ul>
 * <p>Not thread-safe!</p>
 */
public class TransformVisitor extends ReplaceVisitor {
  /**
   * Names currently in scope, innermost on top. contains() searches the whole stack, so a name
   * declared at any outer level counts, and repeated names are allowed. Each push is matched by a
   * pop after the scoped body.
   */
  private final Deque<String> myDeclaredLocalVariables = new ArrayDeque<>();
  /**
   * One flag for each lambda-consuming argument being rewritten. peek() returns the innermost one,
   * so a $ inside a nested call marks only its own argument.
   */
  private final Deque<BooleanRef> myContainsImplicitVariable = new ArrayDeque<>();
  private final ExprFunctionProvider myFunctionProvider;

  private TransformVisitor(Map<ExprNode, IntRange> ranges, Map<ExprNode, List<IntRange>> parameterRanges, ExprFunctionProvider functionProvider) {
    super(ranges, parameterRanges);
    myFunctionProvider = functionProvider;
  }

  /**
   * Builds a visitor from the result's range maps and replaces the root. It returns a new result
   * with the same expression text and comments, but with the visitor's range maps, so the source
   * ranges copied onto new nodes are kept.
   */
  public static ExprParseResult transformResult(ExprParseResult result, ExprFunctionProvider functionProvider) {
    TransformVisitor visitor = new TransformVisitor(result.getRanges(), result.getParameterRanges(), functionProvider);
    ExprNode rootNode = result.getRootNode();
    assert rootNode != null;
    ExprNode newRoot = visitor.replace(rootNode);
    return new ExprParseResult(result.getExpression(), newRoot, visitor.getRanges(), visitor.getParameterRanges(), result.getComments());
  }

  @Override
  public ExprNode visitFunction(ExprNode.Function f) {
    String name = f.getFunctionName();

    ExprFunction exprFunction = myFunctionProvider.getFunction(name);
    // A local name is used only when no function by that name exists. For example, with f declared
    // as a lambda, f(3) becomes an invocation of variable f with argument 3, unless the provider
    // also knows a function f.
    if (myDeclaredLocalVariables.contains(name) && exprFunction == null) {
      ExprNode variable = new ExprNode.Variable(name);
      // Copies the call's source range onto the new variable node so later errors point at the
      // original text.
      inheritRange(f, variable);
      return new ExprNode.Invocation(variable, replace(f.getArguments()), true);
    }

    // When access is a known function, this branch still wins over the else-if, so its arguments
    // are never wrapped in implicit lambdas. Any other argument count, or a second argument that
    // is not a string literal, falls through to the default handling.
    if ("access".equals(name)) {
      List<ExprNode> arguments = f.getArguments();
      if (arguments.size() == 2) {
        // transform field name to canonical form
        ExprNode literal = arguments.get(1);
        if (literal instanceof ExprNode.Literal) {
          ExprValue literalValue = ((ExprNode.Literal) literal).getValue();
          if (literalValue instanceof StringExprValue) {
            String fieldName = ((StringExprValue) literalValue).getString();
            String canonicalFieldName = ExprExecutorUtil.canonicalName(fieldName);
            if (!fieldName.equals(canonicalFieldName)) {
              ExprNode newLiteral = new ExprNode.Literal(new StringExprValue(canonicalFieldName));
              inheritRange(literal, newLiteral);
              // The first argument is still replaced so that rewrites inside it are kept.
              List<ExprNode> newArguments = Arrays.asList(replace(arguments.get(0)), newLiteral);
              return new ExprNode.Function("access", newArguments, true);
            }
          }
        }
      }
    }
    else if (exprFunction != null) {
      List<ExprNode> arguments = wrapInImplicitLambda(f, exprFunction::isConsumingImplicitLambda);
      // Identity comparison works because wrapInImplicitLambda returns the very same list when no
      // argument changed.
      boolean contentUnchanged = arguments == f.getArguments();
      return contentUnchanged ? f : new ExprNode.Function(f.getFunctionName(), arguments, true);
    }

    return super.visitFunction(f);
  }

  @Override
  public ExprNode visitVariableDeclaration(ExprNode.VariableDeclaration v) {
    // The value is rewritten before the name is pushed, so the variable is not in scope inside its
    // own value, only inside the expression.
    ExprNode value = replace(v.getValue());

    myDeclaredLocalVariables.push(v.getName());
    ExprNode expression = replace(v.getExpression());
    myDeclaredLocalVariables.pop();

    boolean contentUnchanged = value == v.getValue() && expression == v.getExpression();
    return contentUnchanged ? v : new ExprNode.VariableDeclaration(v.getName(), value, expression);
  }

  @Override
  public ExprNode visitLambda(ExprNode.Lambda l) {
    // Parameters are pushed before the body and the same number are popped after it, leaving the
    // stack as it was.
    l.getParameters().forEach(myDeclaredLocalVariables::push);
    ExprNode result = super.visitLambda(l);
    l.getParameters().forEach(x -> myDeclaredLocalVariables.pop());
    return result;
  }

  @Override
  public ExprNode visitVariable(ExprNode.Variable v) {
    // Outside any lambda-consuming argument the flag stack is empty, peek() returns null, and
    // nothing is marked.
    if ("$".equals(v.getName())) {
      BooleanRef booleanRef = myContainsImplicitVariable.peek();
      if (booleanRef != null) booleanRef.value = true;
    }
    return super.visitVariable(v);
  }

  /**
   * Copy-on-write: it returns the original list if every argument node is unchanged, otherwise a
   * copy with only the changed positions replaced.
   */
  private List<ExprNode> wrapInImplicitLambda(ExprNode.Function function, IntPredicate consumesLambdaAtArgumentIndex) {
    List<ExprNode> newArguments = null;
    List<ExprNode> arguments = function.getArguments();
    for (int i = 0; i < arguments.size(); i++) {
      ExprNode argument = arguments.get(i);
      ExprNode newArgument;
      if (consumesLambdaAtArgumentIndex.test(i)) {
        BooleanRef booleanRef = new BooleanRef();
        // The flag is pushed only around this argument, so a $ in a later or outer argument cannot
        // set it.
        myContainsImplicitVariable.push(booleanRef);
        newArgument = replace(argument);
        myContainsImplicitVariable.pop();

        // if function expects lambda as an argument and dollar-sign is present in the argument, it gets converted to
        // implicit lambda with that expression inside
        if (booleanRef.value) {
          newArgument = ExprNode.Lambda.implicitLambda(newArgument);
        }
      } else {
        newArgument = replace(argument);
      }

      if (newArgument != argument) {
        // The copy is made on the first change. For example, if only argument 1 changes, argument
        // 0 and any later unchanged arguments keep their original nodes.
        if (newArguments == null) newArguments = new ArrayList<>(arguments);
        newArguments.set(i, newArgument);
      }
    }
    return newArguments == null ? arguments : newArguments;
  }
}
