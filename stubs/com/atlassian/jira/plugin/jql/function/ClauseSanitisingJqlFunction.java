// Stand-in for the Jira host API: JQL function that hides from a user the arguments the user may not see (declaration only).
package com.atlassian.jira.plugin.jql.function;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.operand.FunctionOperand;

public interface ClauseSanitisingJqlFunction {
  FunctionOperand sanitiseOperand(ApplicationUser searcher, FunctionOperand operand);
}
