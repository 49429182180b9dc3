// Stand-in for the Crowd user-directory API: a group (declaration only).
package com.atlassian.crowd.embedded.api;

public interface Group {
  String getName();
}
