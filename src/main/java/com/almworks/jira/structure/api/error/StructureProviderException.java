package com.almworks.jira.structure.api.error;

/**
 * Thrown by an extension provider that cannot serve a request, for example because of bad
 * parameters.
 */
public class StructureProviderException extends Exception {
  public StructureProviderException(String message) {
    super(message);
  }
}
