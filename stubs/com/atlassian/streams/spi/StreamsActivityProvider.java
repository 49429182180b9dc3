// Stand-in for the activity streams SPI: a provider module of stream entries (declaration only).
package com.atlassian.streams.spi;

import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.StreamsFeed;

public interface StreamsActivityProvider {
  StreamsFeed getActivityFeed(ActivityRequest request);
}
