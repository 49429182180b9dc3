// Stand-in for the activity streams SPI: offers a provider's filters and activities.
package com.atlassian.streams.spi;

import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityVerb;

public interface StreamsFilterOptionProvider {
  Iterable<StreamsFilterOption> getFilterOptions();

  Iterable<ActivityOption> getActivities();

  /** An activity the host offers to filter by, as "type:verb". */
  class ActivityOption {
    private final String myDisplayName;
    private final String myKey;

    public ActivityOption(String displayName, ActivityObjectType type, ActivityVerb verb) {
      myDisplayName = displayName;
      myKey = type.key() + ":" + verb.key();
    }

    public String getDisplayName() {
      return myDisplayName;
    }

    public String getKey() {
      return myKey;
    }
  }
}
