// Stand-in for the Atlassian event library: registers objects whose @EventListener methods receive events (declaration only).
package com.atlassian.event.api;

public interface EventListenerRegistrar {
  void register(Object listener);

  void unregister(Object listener);
}
