/*
 * Adapts the platform's ClusterMessagingService to StructureMessagingService over one fixed
 * channel. A single consumer is registered when the component starts. It ignores other channels
 * and passes each message to every registered listener in turn, so one failing listener does not
 * stop the rest. Stopping unregisters the consumer and drops all listeners, so a ClusterAction,
 * which subscribes only in its constructor, is not heard again after a restart.
 */
package com.almworks.jira.structure.cluster;

import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.fugue.Effect;
import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps {@link ClusterMessagingService} with compatibility to {@link StructureMessagingService}.
 * Must be used for Data Center editions only, all the Load Balanced products do not define {@link ClusterMessagingService}
 * component.
 */
public class ClusterMessagingServiceWrapper extends LifecycleAwareComponent implements StructureMessagingService {
  private static final Logger logger = LoggerFactory.getLogger(ClusterMessagingServiceWrapper.class);
  private static final String STRUCTURE_CHANNEL = "Structure";

  private final ClusterMessagingService myMessagingService;
  private final ClusterMessageConsumer myMessageConsumer;
  /**
   * receive iterates a snapshot of this list, so listeners may be added or removed while a message
   * is being delivered.
   */
  private final List<Effect<String>> myListeners = new CopyOnWriteArrayList<>();

  // this component must be accessed by the plugin implementation only
  protected ClusterMessagingServiceWrapper(ClusterMessagingService messagingService) {
    myMessagingService = messagingService;
    myMessageConsumer = new ClusterMessageConsumer() {
      @Override
      public void receive(String channel, String message, String sender) {
        // The sender argument is not used; only the channel filters messages.
        if (!STRUCTURE_CHANNEL.equals(channel)) return;
        for (Effect<String> listener : myListeners) {
          try {
            listener.apply(message);
          } catch (Exception | LinkageError e) {
            logger.warn("cluster message listener error", e);
          }
        }
      }
    };
  }

  @Override
  protected void startComponent() throws Exception {
    // No messages are received before start; sendRemote does not depend on registration.
    myMessagingService.registerListener(STRUCTURE_CHANNEL, myMessageConsumer);
  }

  @Override
  protected void stopComponent() {
    myMessagingService.unregisterListener(myMessageConsumer);
    // Listeners must be added again after a restart.
    myListeners.clear();
  }

  @Override
  public void addListener(@NotNull Effect<String> listener) {
    myListeners.add(listener);
  }

  @Override
  public void removeListener(@NotNull Effect<String> listener) {
    myListeners.remove(listener);
  }

  @Override
  public void sendRemote(@NotNull String message) {
    // The message goes out on the same channel that start listens to.
    myMessagingService.sendRemote(STRUCTURE_CHANNEL, message);
  }
}
