// Stand-in for the activity streams API: an entry of an activity stream, rendered by its renderer.
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Option;

import java.net.URI;
import java.util.Date;

public class StreamsEntry {
  private final URI myId;
  private final Date myPostedDate;
  private final String myAuthor;
  private final ActivityObjectType myType;
  private final ActivityVerb myVerb;
  private final Renderer myRenderer;

  public StreamsEntry(URI id, Date postedDate, String author, ActivityObjectType type, ActivityVerb verb, Renderer renderer) {
    myId = id;
    myPostedDate = postedDate;
    myAuthor = author;
    myType = type;
    myVerb = verb;
    myRenderer = renderer;
  }

  public URI getId() {
    return myId;
  }

  public Date getPostedDate() {
    return myPostedDate;
  }

  public String getAuthor() {
    return myAuthor;
  }

  public ActivityObjectType getType() {
    return myType;
  }

  public ActivityVerb getVerb() {
    return myVerb;
  }

  public Renderer getRenderer() {
    return myRenderer;
  }

  public interface Renderer {
    Html renderTitleAsHtml(StreamsEntry entry);

    Option<Html> renderSummaryAsHtml(StreamsEntry entry);

    Option<Html> renderContentAsHtml(StreamsEntry entry);
  }
}
