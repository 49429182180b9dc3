/*
 * Runtime exception that records the name of the function whose lambda failed, optionally wrapping
 * the cause.
 */
package com.almworks.jira.structure.expr.executor;

/**
 * Exceptions during the actual lambda execution.
 */
public class LambdaExecutionException extends RuntimeException {
  private final String myFunctionName;

  public LambdaExecutionException(String functionName) {
    myFunctionName = functionName;
  }

  public LambdaExecutionException(Throwable cause, String functionName) {
    super(cause);
    myFunctionName = functionName;
  }

  public String getFunctionName() {
    return myFunctionName;
  }
}
