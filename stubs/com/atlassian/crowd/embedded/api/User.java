// Stand-in for the Crowd user-directory API: a user of a directory (declaration only).
package com.atlassian.crowd.embedded.api;

public interface User {
  String getName();
}
