// Stand-in for the plug-in framework: thrown when a plug-in or module descriptor cannot be read.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
  public PluginParseException(String message) {
    super(message);
  }

  public PluginParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
