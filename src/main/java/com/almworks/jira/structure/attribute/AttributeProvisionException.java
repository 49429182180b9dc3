package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * No loader can be built for an attribute. Carries the chain of attributes that led to it.
 */
class AttributeProvisionException extends Exception {
  private final List<AttributeSpec<?>> myDependencyTrace;

  AttributeProvisionException(String message, @NotNull List<AttributeSpec<?>> dependencyTrace) {
    super(message);
    myDependencyTrace = new ArrayList<>(dependencyTrace);
  }

  @NotNull
  public List<AttributeSpec<?>> getDependencyTrace() {
    return myDependencyTrace;
  }
}
