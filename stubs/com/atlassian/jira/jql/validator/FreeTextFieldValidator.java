// Stand-in for the Jira host API: validator of a free-text field clause (declaration only).
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.jql.operand.JqlOperandResolver;

public class FreeTextFieldValidator implements ClauseValidator {
  public FreeTextFieldValidator(String indexField, JqlOperandResolver operandResolver) {
  }
}
