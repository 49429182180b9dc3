/*
 * Result of validating an expression: validity and resolution flags, an error position with the
 * expected tokens, and character ranges for each variable, function, aggregation, comment and
 * error found in the text.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.structure.commons.util.IntRange;

import java.util.List;

@SuppressWarnings("unused")
public class RestExprValidationResult {
  public static final String EXPECTED_IDENTIFIER = "identifier";
  public static final String EXPECTED_LITERAL = "literal";

  public String expr;
  public boolean valid;
  public boolean resolved;
  /**
   * Boxed, so it can be null when no error position is reported.
   */
  public Integer errorIndex;
  public List<String> expectedTokens;
  public List<ExprNameUsage> variables;
  public List<ExprNameUsage> functions;
  public List<ExprNameUsage> aggregations;
  public List<ExprRange> comments;
  public List<ExprRange> errors;

  /**
   * Span of expression text from one offset to another, with an error message attached when the
   * span marks an error.
   */
  public static class ExprRange {
    public int from;
    public int to;
    public String error;

    /**
     * Copies from and to out of the IntRange and stores the error text as given, so callers
     * building ranges for names or comments can pass null.
     */
    public static ExprRange create(IntRange range, String error) {
      ExprRange r = new ExprRange();
      r.from = range.getFrom();
      r.to = range.getTo();
      r.error = error;
      return r;
    }
  }

  /**
   * One named variable, function or aggregation: every place it is used, its declaration range and
   * a flag telling whether it was resolved.
   */
  public static class ExprNameUsage {
    public String name;
    public List<ExprRange> usage;
    public ExprRange declaration;
    public boolean resolved;
    public String description;
    public String documentationUrl;
  }
}
