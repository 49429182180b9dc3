// Stand-in for the Jira host API: factory of workflow validator descriptors (declaration only).
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Map;

public interface WorkflowPluginValidatorFactory {
  /** The parameters of the module's view (input, edit or view resource) of a descriptor. */
  Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor);

  /** The arguments a descriptor is stored with, from the submitted form. */
  Map<String, ?> getDescriptorParams(Map<String, Object> formParams);
}
