// Stand-in for the Jira host API: module descriptor with an order among its kind (declaration only).
package com.atlassian.jira.plugin;

public interface OrderableModuleDescriptor {
  int getOrder();
}
