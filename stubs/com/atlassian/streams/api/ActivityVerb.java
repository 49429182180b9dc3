// Stand-in for the activity streams API: the verb of an activity (declaration only).
package com.atlassian.streams.api;

public interface ActivityVerb {
  String key();
}
