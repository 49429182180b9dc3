// Stand-in for the activity streams API: a request for activities, with its filters (declaration only).
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Pair;
import com.google.common.collect.Multimap;

public interface ActivityRequest {
  /** Filter key to the operators with their values. */
  Multimap<String, Pair<StreamsFilterType.Operator, Iterable<String>>> getStandardFilters();

  /** The same, for the filters of the provider that is asked. */
  Multimap<String, Pair<StreamsFilterType.Operator, Iterable<String>>> getProviderFilters();

  int getMaxResults();
}
