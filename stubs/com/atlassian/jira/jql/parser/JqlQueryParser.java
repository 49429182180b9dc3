// Stand-in for the Jira host API: JQL parser (declaration only).
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;

public interface JqlQueryParser {
  Query parseQuery(String jqlQuery) throws JqlParseException;
}
