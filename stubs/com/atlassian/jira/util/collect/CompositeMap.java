// Stand-in for the Jira host API: read-only union of two maps where the first one wins.
package com.atlassian.jira.util.collect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CompositeMap {
  private CompositeMap() {
  }

  public static <K, V> Map<K, V> of(Map<K, V> one, Map<K, V> two) {
    Map<K, V> result = new LinkedHashMap<>(two);
    result.putAll(one);
    return Collections.unmodifiableMap(result);
  }
}
