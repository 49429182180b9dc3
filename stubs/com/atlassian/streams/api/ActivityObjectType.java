// Stand-in for the activity streams API: the type of an activity's object (declaration only).
package com.atlassian.streams.api;

public interface ActivityObjectType {
  String key();
}
