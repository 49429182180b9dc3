/*
 * Runs one parsed formula against a value context. execute builds an environment from the
 * services, the context and the cache accessor, and an Evaluator then visits the tree from the
 * root. Every node's value is computed through the supplier factory: the peeper when one is given,
 * the identity factory otherwise. Declarations and lambda calls push a LocalScope onto a chain of
 * contexts and evaluate their body with a new Evaluator that shares the same environment and
 * factory. Function calls whose node has a call chain run that chain; any other call is looked up
 * by name.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprAggregationWrapper;
import com.almworks.jira.structure.expr.ExprContext;
import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.expr.ExprNuance;
import com.almworks.jira.structure.expr.ExprValueContext;
import com.almworks.jira.structure.expr.StructureExprExecutor;
import com.almworks.jira.structure.expr.executor.debug.ExprValueSupplierFactory;
import com.almworks.jira.structure.expr.executor.debug.ExprValuePeeper;
import com.almworks.jira.structure.expr.executor.debug.IdentitySupplierFactory;
import com.almworks.jira.structure.expr.parser.ExprParseResult;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.LambdaExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.google.common.base.Suppliers;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Evaluates a parsed expression by walking its tree. Function arguments and declared values are
 * computed lazily and at most once; a lambda captures the variables where it is written. A call
 * that ends with {@link ErrorValueException} gives that error as its value. An aggregation is read
 * from the value context under its formula text, since it is computed outside the expression.
 */
public class StructureExprExecutorImpl implements StructureExprExecutor {
  private final ExprFunctionServices myServices;
  private final ExprNode myRoot;
  private final Set<String> myVariables;
  private final Map<String, ExprAggregationWrapper> myAggregations;
  private final Map<String, ExprFunction> myFunctions;
  /**
   * Keyed by the function node itself; a node found here runs as a chain from its seed node
   * instead of by a lookup of its name.
   */
  private final Map<ExprNode, CallChain> myCallChains;
  private final ExprNuance myNuance;

  public StructureExprExecutorImpl(ExprFunctionServices services, ExprParseResult parseResult, Set<String> variables,
    Map<String, ExprAggregationWrapper> aggregations, Map<String, ExprFunction> functions, Map<ExprNode, CallChain> callChains,
    ExprNuance nuance)
  {
    myServices = services;
    myRoot = parseResult.getRootNode();
    // Unmodifiable views, so callers of the getters cannot change them, though changes made to the
    // passed collections still show through.
    myVariables = Collections.unmodifiableSet(variables);
    myAggregations = Collections.unmodifiableMap(aggregations);
    myFunctions = Collections.unmodifiableMap(functions);
    myCallChains = callChains;
    myNuance = nuance;
  }

  @NotNull
  @Override
  public Collection<String> getVariables() {
    return myVariables;
  }

  @NotNull
  @Override
  public Map<String, ExprAggregationWrapper> getAggregations() {
    return myAggregations;
  }

  @NotNull
  @Override
  public Map<String, ExprFunction> getFunctions() {
    return myFunctions;
  }

  @NotNull
  @Override
  public ExprNuance getNuance() {
    return myNuance;
  }

  @NotNull
  @Override
  public ExprValue execute(@NotNull ExprContext context, @NotNull ExprValueContext valueContext, @NotNull ExprCacheAccessor cacheAccessor,
    @Nullable ExprValuePeeper valuePeeper)
  {
    ExprFunctionSupport.Environment environment = new ExprFunctionSupport.Environment(myServices, context, cacheAccessor);
    // Without a peeper the shared identity factory is used, so the Evaluator never has to check
    // for null.
    ExprValueSupplierFactory factory = valuePeeper == null ? IdentitySupplierFactory.INSTANCE : valuePeeper;
    // A fresh Evaluator for each call, whose scope is the caller's value context.
    return new Evaluator(environment, factory, valueContext).evaluate(myRoot);
  }

  @Override
  public String toString() {
    return String.valueOf(myRoot);
  }

  /**
   * Visits nodes in one scope; each nested scope gets its own Evaluator, while the environment and
   * the factory are shared by the whole evaluation.
   */
  private class Evaluator implements ExprNode.Visitor<ExprValue> {
    private final ExprFunctionSupport.Environment myEnvironment;
    private final ExprValueSupplierFactory myFactory;
    private final ExprValueContext myScope;

    Evaluator(ExprFunctionSupport.Environment environment, ExprValueSupplierFactory factory, ExprValueContext scope) {
      myEnvironment = environment;
      myFactory = factory;
      myScope = scope;
    }

    ExprValue evaluate(ExprNode node) {
      // The node is visited only when the factory's supplier is asked for its value, which lets a
      // debugger wrap each step.
      return myFactory.getValueSupplier(() -> node.accept(this), node, myScope).get();
    }

    private Evaluator nested(ExprValueContext scope) {
      return new Evaluator(myEnvironment, myFactory, scope);
    }

    private ExprFunctionSupport arguments(List<ExprNode> nodes) {
      // Each argument becomes a memoized supplier, so a function that never reads an argument
      // never evaluates it, and one that reads it twice evaluates it once; for f(a, b) the list
      // holds two suppliers bound to this scope.
      List<Supplier<ExprValue>> arguments = nodes.stream()
        .<Supplier<ExprValue>>map(node -> Suppliers.memoize(() -> evaluate(node)))
        .collect(Collectors.toList());
      return new ExprFunctionSupport(myEnvironment, myScope, arguments);
    }

    @Override
    public ExprValue visitFunction(ExprNode.Function f) {
      try {
        // A call chain takes precedence over a lookup by name.
        CallChain chain = myCallChains.get(f);
        ExprValue result;
        if (chain != null) {
          // The seed is evaluated at once; the chain asks for an argument support at each step,
          // and the step's name is not used here.
          result = chain.execute(evaluate(chain.getSeedNode()), (nodes, name) -> arguments(nodes));
        } else {
          ExprFunction function = myFunctions.get(f.getFunctionName());
          // An unknown name gives the UNKNOWN_FUNCTION value instead of an exception.
          result = function == null ? SpecialExprValue.UNKNOWN_FUNCTION : function.apply(arguments(f.getArguments()));
        }
        // A function that returns null yields UNDEFINED, so this visitor never returns null.
        return result == null ? SpecialExprValue.UNDEFINED : result;
      } catch (ErrorValueException e) {
        return e.getErrorValue();
      } catch (ArithmeticException e) {
        // such as a division by zero
        return SpecialExprValue.VALUE_TYPE_ERROR;
      }
    }

    @Override
    public ExprValue visitInvocation(ExprNode.Invocation f) {
      ExprValue target = evaluate(f.getTarget());
      // An error from the target is passed on unchanged; any target that is not a lambda is a type
      // error.
      if (target.isError()) return target;
      if (!(target instanceof LambdaExprValue)) return SpecialExprValue.VALUE_TYPE_ERROR;
      // Unlike function arguments, invocation arguments are evaluated eagerly, in order, before
      // the lambda runs.
      return ((LambdaExprValue) target).execute(f.getArguments().stream().map(this::evaluate).collect(Collectors.toList()));
    }

    @Override
    public ExprValue visitVariable(ExprNode.Variable v) {
      // A name bound nowhere along the scope chain resolves to UNDEFINED.
      ExprValue value = myScope.getVariableValue(v.getName());
      return value == null ? SpecialExprValue.UNDEFINED : value;
    }

    @Override
    public ExprValue visitLiteral(ExprNode.Literal c) {
      return c.getValue();
    }

    @Override
    public ExprValue visitAggregation(ExprNode.Aggregation c) {
      // The node's string form is the key, so it has to equal the text under which the value
      // context holds the aggregation's value.
      ExprValue value = myScope.getVariableValue(c.toString());
      return value == null ? SpecialExprValue.UNDEFINED : value;
    }

    @Override
    public ExprValue visitVariableDeclaration(ExprNode.VariableDeclaration v) {
      // The declared value is computed in the declaring scope, at most once, and only if the body
      // reads the name.
      Supplier<ExprValue> value = myFactory.getVariableDeclarationSupplier(() -> evaluate(v.getValue()), v, myScope);
      // The body runs in a child scope where the declared name hides any outer binding of the same
      // name.
      return nested(new LocalScope(myScope, v.getName(), Suppliers.memoize(value::get))).evaluate(v.getExpression());
    }

    @Override
    public ExprValue visitLambda(ExprNode.Lambda l) {
      // The lambda keeps the scope in which it was written, not the scope of whoever calls it.
      return new LambdaExprValue(l.toString(), arguments -> {
        ExprValueContext scope = myScope;
        List<String> parameters = l.getParameters();
        for (int i = 0; i < parameters.size(); i++) {
          // Missing arguments become UNDEFINED and extra ones are ignored; a lambda with
          // parameters x and y called with one argument sees y as UNDEFINED.
          ExprValue argument = i < arguments.size() ? arguments.get(i) : SpecialExprValue.UNDEFINED;
          // Each parameter is layered over the one before, so if a name is repeated the later
          // parameter wins.
          scope = new LocalScope(scope, parameters.get(i), () -> argument);
        }
        Evaluator body = nested(scope);
        // The argument values go to the factory as well, so a debugger can show the call.
        return myFactory.getLambdaResultSupplier(() -> body.evaluate(l.getBody()), l, scope, arguments).get();
      });
    }
  }

  /**
   * Binds one more name over the enclosing context.
   */
  private static class LocalScope implements ExprValueContext {
    /**
     * Locale and time zone come from the parent, so every chain of scopes gives those of the
     * caller's context.
     */
    private final ExprValueContext myParent;
    private final String myName;
    private final Supplier<ExprValue> myValue;

    LocalScope(ExprValueContext parent, String name, Supplier<ExprValue> value) {
      myParent = parent;
      myName = name;
      myValue = value;
    }

    @Nullable
    @Override
    public ExprValue getVariableValue(@NotNull String name) {
      // Its own name is checked before the parent, which gives the inner binding precedence; the
      // supplier runs only when the name is read.
      return myName.equals(name) ? myValue.get() : myParent.getVariableValue(name);
    }

    @NotNull
    @Override
    public Locale getUserLocale() {
      return myParent.getUserLocale();
    }

    @NotNull
    @Override
    public TimeZone getUserTimeZone() {
      return myParent.getUserTimeZone();
    }
  }
}
