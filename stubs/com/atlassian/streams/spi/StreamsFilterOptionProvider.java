// Stand-in for the activity streams SPI: offers a provider's filters and activities (declaration only).
package com.atlassian.streams.spi;

import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityVerb;

public interface StreamsFilterOptionProvider {
  Iterable<StreamsFilterOption> getFilterOptions();

  Iterable<ActivityOption> getActivities();

  /** An activity the host offers to filter by (declaration only: the host reads it). */
  class ActivityOption {
    public ActivityOption(String displayName, ActivityObjectType type, ActivityVerb verb) {}
  }
}
