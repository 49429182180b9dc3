// Stand-in for the Jira host API: session seen by Velocity views (declaration only).
package com.atlassian.jira.util.velocity;

import java.util.Enumeration;

public interface VelocityRequestSession {
  String getId();

  Object getAttribute(String name);

  Enumeration<String> getAttributeNames();
}
