package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import org.jetbrains.annotations.NotNull;

/**
 * A loader failed as a whole (for example, in preload), so its values for the chunk are not
 * calculated.
 */
class LoaderFailureException extends Exception {
  @NotNull
  private final AttributeSpec<?> myAttributeSpec;

  LoaderFailureException(@NotNull AttributeSpec<?> attributeSpec, Throwable cause) {
    super(cause);
    myAttributeSpec = attributeSpec;
  }

  @NotNull
  public AttributeSpec<?> getAttributeSpec() {
    return myAttributeSpec;
  }
}
