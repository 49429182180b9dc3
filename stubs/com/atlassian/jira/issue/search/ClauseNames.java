// Stand-in for the Jira host API: the JQL names a field answers to.
package com.atlassian.jira.issue.search;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ClauseNames {
  private final Set<String> myJqlFieldNames;

  public ClauseNames(String primaryName, String... otherNames) {
    Set<String> names = new LinkedHashSet<>();
    names.add(primaryName);
    names.addAll(Arrays.asList(otherNames));
    myJqlFieldNames = Collections.unmodifiableSet(names);
  }

  public Set<String> getJqlFieldNames() {
    return myJqlFieldNames;
  }
}
