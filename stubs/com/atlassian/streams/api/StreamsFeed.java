// Stand-in for the activity streams API: the entries a provider gives for a request.
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Option;

public class StreamsFeed {
  private final String myTitle;
  private final Iterable<StreamsEntry> myEntries;
  private final Option<String> mySubtitle;

  public StreamsFeed(String title, Iterable<StreamsEntry> entries, Option<String> subtitle) {
    myTitle = title;
    myEntries = entries;
    mySubtitle = subtitle;
  }

  public String getTitle() {
    return myTitle;
  }

  public Iterable<StreamsEntry> getEntries() {
    return myEntries;
  }

  public Option<String> getSubtitle() {
    return mySubtitle;
  }
}
