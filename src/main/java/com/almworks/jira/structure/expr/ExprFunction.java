package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.executor.ExprNuanceCollector;
import com.almworks.jira.structure.expr.value.ExprValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An expression function that knows how to execute itself and how to collect information about dependencies.
 */
public interface ExprFunction {
  /**
   * Functions implement this method to execute themselves
   *
   * @param arguments arguments that functions receives: constant values, expressions, and lambdas
   * @return expression value
   */
  @Nullable
  ExprValue apply(@NotNull ExprFunctionArguments arguments);

  /**
   * Can be overridden to report dependencies, field names, etc. to the
   * {@link com.almworks.jira.structure.expr.executor.ExprNuanceCollector}.
   *
   * @param nuance dependencies collector
   */
  default void collectNuance(@NotNull ExprNuanceCollector nuance) {
  }

  /**
   * Should be overridden to return {@code true} in case the function consumes the implicitly provided lambda in any of
   * its execution branches. By default, no implicit lambda is consumed.
   *
   * @param parameterIndex argument index, from zero to n
   * @return {@code true} if the function accepts lambda at specified position and consumes it,
   *         {@code false} if not
   */
  default boolean isConsumingImplicitLambda(int parameterIndex) {
    // A function that consumes an implicit lambda must override this for that index, or the lambda
    // is not reported as consumed.
    return false;
  }

  /**
   * Adds the specified nuance to the function, but does not change anything else in its behaviour.
   */
  static ExprFunction withDependency(ExprNuance.Dependency dependency, ExprFunction f) {
    // Only collectNuance changes: the dependency is reported before the wrapped function's own
    // nuance.
    return new Delegate(f) {
      @Override
      public void collectNuance(@NotNull ExprNuanceCollector nuance) {
        nuance.dependsOn(dependency);
        super.collectNuance(nuance);
      }
    };
  }

  /**
   * Wraps the specified function, creating a function that checks the argument count before delegating the request to the
   * original function.
   *
   * @see ExprFunctionArguments#require(int, int)
   */
  static ExprFunction withArgumentCount(int count, ExprFunction f) {
    // Exact count: min and max are the same.
    return withArgumentCount(count, count, f);
  }

  /**
   * The count is checked on every apply, before the wrapped function runs.
   */
  static ExprFunction withArgumentCount(int minCount, int maxCount, ExprFunction f) {
    return new Delegate(f) {
      @Nullable
      @Override
      public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
        arguments.require(minCount, maxCount);
        return super.apply(arguments);
      }
    };
  }

  /**
   * Forwards apply, collectNuance and isConsumingImplicitLambda to the wrapped function.
   */
  abstract class Delegate implements ExprFunction {
    private final ExprFunction myDelegate;

    protected Delegate(ExprFunction delegate) {
      myDelegate = delegate;
    }

    @Nullable
    @Override
    public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
      return myDelegate.apply(arguments);
    }

    @Override
    public void collectNuance(@NotNull ExprNuanceCollector nuance) {
      myDelegate.collectNuance(nuance);
    }

    @Override
    public boolean isConsumingImplicitLambda(int parameterIndex) {
      return myDelegate.isConsumingImplicitLambda(parameterIndex);
    }
  }
}
