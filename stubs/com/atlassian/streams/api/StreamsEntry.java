// Stand-in for the activity streams API: an entry of an activity stream (declaration only).
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Option;

public class StreamsEntry {
  public interface Renderer {
    Html renderTitleAsHtml(StreamsEntry entry);

    Option<Html> renderSummaryAsHtml(StreamsEntry entry);

    Option<Html> renderContentAsHtml(StreamsEntry entry);
  }
}
