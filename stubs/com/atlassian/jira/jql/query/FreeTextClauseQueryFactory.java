// Stand-in for the Jira host API: index query factory of a free-text field; the stand-in search does not use indexes (declaration only).
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.JqlOperandResolver;

public class FreeTextClauseQueryFactory implements ClauseQueryFactory {
  public FreeTextClauseQueryFactory(JqlOperandResolver operandResolver, String documentConstant) {
  }
}
