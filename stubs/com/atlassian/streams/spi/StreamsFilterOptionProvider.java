// Stand-in for the activity streams SPI: offers a provider's filters and activities (declaration only).
package com.atlassian.streams.spi;

import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityVerb;

public interface StreamsFilterOptionProvider {
  Iterable<StreamsFilterOption> getFilterOptions();

  Iterable<ActivityOption> getActivities();

  class ActivityOption {
    private final String myDisplayName;
    private final ActivityObjectType myType;
    private final ActivityVerb myVerb;

    public ActivityOption(String displayName, ActivityObjectType type, ActivityVerb verb) {
      myDisplayName = displayName;
      myType = type;
      myVerb = verb;
    }

    public String getDisplayName() {
      return myDisplayName;
    }

    /** "type:verb", as the activity filter values name it. */
    public String toActivityOptionKey() {
      return myType.key() + ":" + myVerb.key();
    }
  }
}
