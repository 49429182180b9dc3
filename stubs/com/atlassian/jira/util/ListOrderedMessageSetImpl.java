// Stand-in for the Jira host API: message set that keeps the order of addition.
package com.atlassian.jira.util;

import java.util.LinkedHashSet;

public class ListOrderedMessageSetImpl extends MessageSetImpl {
  public ListOrderedMessageSetImpl() {
    super(new LinkedHashSet<>(), new LinkedHashSet<>());
  }
}
