package com.almworks.jira.structure.extension.field;

import java.util.TimeZone;

/**
 * What reading a field of an issue may depend on.
 */
public interface IssueFieldContext {
  TimeZone getTimeZone();
}
