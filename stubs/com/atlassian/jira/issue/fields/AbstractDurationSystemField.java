// Stand-in for the Jira host API: base of the system fields that hold a duration (time spent, estimates) (declaration only).
package com.atlassian.jira.issue.fields;

public abstract class AbstractDurationSystemField implements NavigableField {
}
