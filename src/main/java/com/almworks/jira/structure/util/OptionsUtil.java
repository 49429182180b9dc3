package com.almworks.jira.structure.util;

import com.atlassian.jira.issue.fields.rest.json.beans.CustomFieldOptionJsonBean;
import org.jetbrains.annotations.NotNull;

/**
 * Text of custom field options.
 */
public class OptionsUtil {
  /**
   * The values of the option and its selected children, joined as Jira shows a cascade: "Parent - Child".
   */
  @NotNull
  public static String buildCascadingText(@NotNull CustomFieldOptionJsonBean bean) {
    StringBuilder r = new StringBuilder();
    for (CustomFieldOptionJsonBean b = bean; b != null; b = b.getChild()) {
      if (b.getValue() == null) continue;
      if (r.length() > 0) r.append(" - ");
      r.append(b.getValue());
    }
    return r.toString();
  }
}
