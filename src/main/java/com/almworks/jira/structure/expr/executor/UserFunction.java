/*
 * Looks up a user by the key given as a value and applies a user-to-value function to the result.
 * A value with no string form yields undefined, and an unknown key yields an invalid value error.
 * An optional dependency passed to the constructor is reported as the function's nuance; none is
 * reported when it is null.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprNuance;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Executes an operation on user from the given user key. Returns #ERROR if the user doesn't exist
 * or the string is not a valid user key.
 */
public class UserFunction extends SingleParameterMonadicFunction {
  private final UserManager myUserManager;
  private final Function<ApplicationUser, ExprValue> myFunction;
  private final ExprNuance.Dependency myDependency;

  public UserFunction(UserManager userManager, Function<ApplicationUser, ExprValue> function) {
    this(userManager, function, null);
  }

  public UserFunction(UserManager userManager, Function<ApplicationUser, ExprValue> function, ExprNuance.Dependency dependency) {
    myUserManager = userManager;
    myFunction = function;
    myDependency = dependency;
  }

  @Override
  public ExprValue applyToSingleValue(ExprValue value, Void parameter, ExprFunctionSupport functionSupport) {
    String userKey = functionSupport.getStringValueInternal(value);
    if (userKey == null) {
      return SpecialExprValue.UNDEFINED;
    }
    // The lookup uses UserManager.getUserByKey, so the value must be a user key, not a user name.
    ApplicationUser user = myUserManager.getUserByKey(userKey);
    if (user == null) {
      return SpecialExprValue.INVALID_VALUE_ERROR;
    }

    return myFunction.apply(user);
  }

  @Override
  public void collectNuance(@NotNull ExprNuanceCollector nuanceCollector) {
    if (myDependency != null) nuanceCollector.dependsOn(myDependency);
  }
}
