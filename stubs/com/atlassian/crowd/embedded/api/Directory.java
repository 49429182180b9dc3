// Stand-in for the Crowd user-directory API: a user directory (declaration only).
package com.atlassian.crowd.embedded.api;

public interface Directory {
  Long getId();
}
