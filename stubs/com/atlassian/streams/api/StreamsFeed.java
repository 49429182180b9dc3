// Stand-in for the activity streams API: the entries a provider gives for a request (title and subtitle: declaration only).
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Option;

public class StreamsFeed {
  private final Iterable<StreamsEntry> myEntries;

  public StreamsFeed(String title, Iterable<StreamsEntry> entries, Option<String> subtitle) {
    myEntries = entries;
  }

  public Iterable<StreamsEntry> getEntries() {
    return myEntries;
  }
}
