// Stand-in for the Soy template renderer: a template failed to render.
package com.atlassian.soy.renderer;

public class SoyException extends Exception {
  public SoyException(String message) {
    super(message);
  }
}
