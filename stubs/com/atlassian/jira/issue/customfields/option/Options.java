// Stand-in for the Jira host API: the options of a custom field in one field configuration (declaration only).
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

public interface Options extends List<Option> {
}
