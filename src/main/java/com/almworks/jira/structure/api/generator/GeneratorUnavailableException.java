package com.almworks.jira.structure.api.generator;

/**
 * The generator cannot work now; the localized message tells the user why.
 */
public class GeneratorUnavailableException extends Exception {
  private final String myLocalizedMessage;

  public GeneratorUnavailableException(String message, String localizedMessage) {
    super(message);
    myLocalizedMessage = localizedMessage;
  }

  @Override
  public String getLocalizedMessage() {
    return myLocalizedMessage != null ? myLocalizedMessage : getMessage();
  }
}
