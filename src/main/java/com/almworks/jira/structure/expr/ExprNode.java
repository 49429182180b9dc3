package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a parsed expression. Nodes are immutable and compared by identity, so equal subtrees at
 * different places of an expression stay apart. toString gives formula text that parses back into
 * an equal tree; every call, operators included, is written as name(arguments).
 */
public abstract class ExprNode {
  public abstract <T> T accept(@NotNull Visitor<T> visitor);

  private static String join(List<?> items) {
    return items.stream().map(String::valueOf).collect(Collectors.joining(", ", "(", ")"));
  }

  public interface Visitor<T> {
    T visitFunction(Function f);

    T visitInvocation(Invocation f);

    T visitVariable(Variable v);

    T visitLiteral(Literal c);

    T visitAggregation(Aggregation c);

    T visitVariableDeclaration(VariableDeclaration v);

    T visitLambda(Lambda l);
  }

  /**
   * A call of a function known by name.
   */
  public static final class Function extends ExprNode {
    private final String myFunctionName;
    private final List<ExprNode> myArguments;

    /**
     * @param canonical whether the name is in canonical form already; if not, it is canonicalized
     */
    public Function(@NotNull String functionName, @NotNull List<ExprNode> arguments, boolean canonical) {
      myFunctionName = canonical ? functionName : ExprExecutorUtil.canonicalName(functionName);
      myArguments = Collections.unmodifiableList(arguments);
    }

    @NotNull
    public String getFunctionName() {
      return myFunctionName;
    }

    @NotNull
    public List<ExprNode> getArguments() {
      return myArguments;
    }

    @Override
    public <T> T accept(@NotNull Visitor<T> visitor) {
      return visitor.visitFunction(this);
    }

    @Override
    public String toString() {
      return myFunctionName + join(myArguments);
    }
  }

  /**
   * A call of a function value, such as a local function declared with "with f(x) = ...".
   */
  public static final class Invocation extends ExprNode {
    private final ExprNode myTarget;
    private final List<ExprNode> myArguments;
    private final boolean myCallSyntax;

    /**
     * @param callSyntax whether the call was written as name(arguments), with the target a variable
     */
    public Invocation(@NotNull ExprNode target, @NotNull List<ExprNode> arguments, boolean callSyntax) {
      myTarget = target;
      myArguments = Collections.unmodifiableList(arguments);
      myCallSyntax = callSyntax;
    }

    @NotNull
    public ExprNode getTarget() {
      return myTarget;
    }

    @NotNull
    public List<ExprNode> getArguments() {
      return myArguments;
    }

    @Override
    public <T> T accept(@NotNull Visitor<T> visitor) {
      return visitor.visitInvocation(this);
    }

    @Override
    public String toString() {
      return (myCallSyntax ? myTarget.toString() : "(" + myTarget + ")") + join(myArguments);
    }
  }

  public static final class Variable extends ExprNode {
    private final String myName;

    public Variable(@NotNull String name) {
      myName = name;
    }

    @NotNull
    public String getName() {
      return myName;
    }

    @Override
    public <T> T accept(@NotNull Visitor<T> visitor) {
      return visitor.visitVariable(this);
    }

    @Override
    public String toString() {
      return myName;
    }
  }

  public static final class Literal extends ExprNode {
    private final ExprValue myValue;

    public Literal(@NotNull ExprValue value) {
      myValue = value;
    }

    @NotNull
    public ExprValue getValue() {
      return myValue;
    }

    @Override
    public <T> T accept(@NotNull Visitor<T> visitor) {
      return visitor.visitLiteral(this);
    }

    @Override
    public String toString() {
      return myValue.toString();
    }
  }

  /**
   * name#modifier=value{expression}: the expression is computed over other rows by the named
   * aggregation. The expression is null for an external language (jql, sjql), whose text is kept
   * as it was written.
   */
  public static final class Aggregation extends ExprNode {
    private final String myAggregationName;
    private final Map<String, ExprValue> myModifiers;
    @Nullable
    private final ExprNode myExpression;
    private final String myExpressionString;

    public Aggregation(@NotNull String aggregationName, @NotNull Map<String, ExprValue> modifiers, @Nullable ExprNode expression,
      @NotNull String expressionString)
    {
      myAggregationName = aggregationName;
      myModifiers = Collections.unmodifiableMap(modifiers);
      myExpression = expression;
      myExpressionString = expressionString;
    }

    @NotNull
    public String getAggregationName() {
      return myAggregationName;
    }

    /**
     * In the order written; a modifier without "=value" maps to null.
     */
    @NotNull
    public Map<String, ExprValue> getModifiers() {
      return myModifiers;
    }

    @Nullable
    public ExprNode getExpression() {
      return myExpression;
    }

    @NotNull
    public String getExpressionString() {
      return myExpressionString;
    }

    @Override
    public <T> T accept(@NotNull Visitor<T> visitor) {
      return visitor.visitAggregation(this);
    }

    @Override
    public String toString() {
      StringBuilder r = new StringBuilder(myAggregationName);
      myModifiers.forEach((name, value) -> {
        r.append('#').append(name);
        if (value != null) r.append('=').append(value);
      });
      return r.append('{').append(myExpressionString).append('}').toString();
    }
  }

  /**
   * with name = value : expression
   */
  public static final class VariableDeclaration extends ExprNode {
    private final String myName;
    private final ExprNode myValue;
    private final ExprNode myExpression;

    public VariableDeclaration(@NotNull String name, @NotNull ExprNode value, @NotNull ExprNode expression) {
      myName = name;
      myValue = value;
      myExpression = expression;
    }

    @NotNull
    public String getName() {
      return myName;
    }

    @NotNull
    public ExprNode getValue() {
      return myValue;
    }

    @NotNull
    public ExprNode getExpression() {
      return myExpression;
    }

    @Override
    public <T> T accept(@NotNull Visitor<T> visitor) {
      return visitor.visitVariableDeclaration(this);
    }

    @Override
    public String toString() {
      return "with " + myName + " = " + myValue + " : " + myExpression;
    }
  }

  /**
   * (parameters) -> body. An implicit lambda is made from an argument that uses "$", which is then
   * its only parameter.
   */
  public static final class Lambda extends ExprNode {
    private final List<String> myParameters;
    private final ExprNode myBody;
    private final boolean myImplicit;

    public Lambda(@NotNull List<String> parameters, @NotNull ExprNode body, boolean implicit) {
      myParameters = Collections.unmodifiableList(parameters);
      myBody = body;
      myImplicit = implicit;
    }

    @NotNull
    public static Lambda implicitLambda(@NotNull ExprNode body) {
      return new Lambda(Collections.singletonList("$"), body, true);
    }

    @NotNull
    public List<String> getParameters() {
      return myParameters;
    }

    @NotNull
    public ExprNode getBody() {
      return myBody;
    }

    public boolean isImplicit() {
      return myImplicit;
    }

    @Override
    public <T> T accept(@NotNull Visitor<T> visitor) {
      return visitor.visitLambda(this);
    }

    /**
     * An implicit lambda is written as its body, where "$" shows it.
     */
    @Override
    public String toString() {
      return myImplicit ? myBody.toString() : join(myParameters) + " -> " + myBody;
    }
  }
}
