/*
 * Plain request body carrying an expression text and the names of variables already defined for
 * it.
 */
package com.almworks.jira.structure.rest.v2.data;

import java.util.List;

public class RestExprValidationRequest {
  public String expr;
  public List<String> definedVariables;
}
