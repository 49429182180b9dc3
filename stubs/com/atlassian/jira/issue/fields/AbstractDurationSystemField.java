// Stand-in for the Jira host API: base of the system fields that hold a duration (time spent, estimates) (declaration only: the host's field of that kind implements it).
package com.atlassian.jira.issue.fields;

public interface AbstractDurationSystemField extends NavigableField {
}
