package com.almworks.structure.commons.lucene.reader;

import com.almworks.jira.structure.api.util.La;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.status.Status;

/**
 * Conversions of the texts stored in the issue index.
 */
public class LuceneFunc {
  /**
   * A positive number, else null.
   */
  public static final La<String, Long> PARSE_LONG_POSITIVE = new La<String, Long>() {
    @Override
    public Long la(String value) {
      if (value == null) return null;
      try {
        long n = Long.parseLong(value.trim());
        return n > 0 ? n : null;
      } catch (NumberFormatException e) {
        return null;
      }
    }
  };

  /**
   * The status with this ID, or null.
   */
  public static final La<String, Status> PARSE_STATUS = new La<String, Status>() {
    @Override
    public Status la(String value) {
      return value == null ? null : ComponentAccessor.getComponent(ConstantsManager.class).getStatus(value);
    }
  };
}
