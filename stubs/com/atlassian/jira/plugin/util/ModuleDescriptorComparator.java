// Stand-in for the Jira host API: orders module descriptors by their order, others count as 0.
package com.atlassian.jira.plugin.util;

import com.atlassian.jira.plugin.OrderableModuleDescriptor;
import com.atlassian.plugin.ModuleDescriptor;

import java.util.Comparator;

public final class ModuleDescriptorComparator {
  public static final Comparator<ModuleDescriptor> COMPARATOR =
    Comparator.comparingInt(d -> d instanceof OrderableModuleDescriptor ? ((OrderableModuleDescriptor) d).getOrder() : 0);

  private ModuleDescriptorComparator() {
  }
}
