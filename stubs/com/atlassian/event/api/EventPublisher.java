// Stand-in for the Atlassian event library: the host's event bus (declaration only).
package com.atlassian.event.api;

public interface EventPublisher extends EventListenerRegistrar {
  void publish(Object event);
}
