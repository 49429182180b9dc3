package com.almworks.structure.commons.lifecycle;

/**
 * Tells whether the host's database service (ActiveObjects) has answered for the app.
 */
public interface AOInitializer {
  boolean isInitialized();
}
