// Stand-in for the Jira host API: clause handler of a custom field searcher, made of its parts.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public class SimpleCustomFieldSearcherClauseHandler implements CustomFieldSearcherClauseHandler {
  private final ClauseValidator myClauseValidator;
  private final ClauseQueryFactory myClauseQueryFactory;
  private final Set<Operator> mySupportedOperators;
  private final JiraDataType myDataType;

  public SimpleCustomFieldSearcherClauseHandler(ClauseValidator clauseValidator, ClauseQueryFactory clauseQueryFactory,
    Set<Operator> supportedOperators, JiraDataType dataType)
  {
    myClauseValidator = clauseValidator;
    myClauseQueryFactory = clauseQueryFactory;
    mySupportedOperators = supportedOperators;
    myDataType = dataType;
  }

  @Override
  public ClauseValidator getClauseValidator() {
    return myClauseValidator;
  }

  @Override
  public ClauseQueryFactory getClauseQueryFactory() {
    return myClauseQueryFactory;
  }

  @Override
  public Set<Operator> getSupportedOperators() {
    return mySupportedOperators;
  }

  @Override
  public JiraDataType getDataType() {
    return myDataType;
  }
}
