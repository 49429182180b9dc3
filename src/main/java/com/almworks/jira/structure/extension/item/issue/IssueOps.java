package com.almworks.jira.structure.extension.item.issue;

import com.atlassian.jira.util.ErrorCollection;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * What creating and changing issues share.
 */
class IssueOps {
  private IssueOps() {
  }

  /**
   * @return the values as the parameters of a Jira form: each value as text, a collection as its
   * elements; null values are left out
   */
  static Map<String, String[]> toActionParameters(@Nullable Map<String, Object> values) {
    Map<String, String[]> r = new HashMap<>();
    if (values == null) return r;
    values.forEach((field, value) -> {
      if (value instanceof Collection) {
        r.put(field, ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new));
      } else if (value != null) {
        r.put(field, new String[] {String.valueOf(value)});
      }
    });
    return r;
  }

  static void copyErrors(@Nullable ErrorCollection from, ErrorCollection to) {
    if (from == null) return;
    from.getErrors().forEach(to::addError);
    from.getErrorMessages().forEach(to::addErrorMessage);
  }
}
