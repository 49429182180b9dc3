// Stand-in for the Jira host API: a custom field value that does not validate.
package com.atlassian.jira.issue.customfields.impl;

public class FieldValidationException extends RuntimeException {
  public FieldValidationException(String message) {
    super(message);
  }
}
