/*
 * Runs a named local action on this node and asks other cluster nodes to run it too, using plain
 * string messages. The constructor registers a listener at once, so every instance hears messages
 * for its name for as long as the messaging service keeps that listener. A message equal to the
 * name runs the action with null data, and "name:data" runs it with the data. execute runs the
 * action locally first and then broadcasts the message.
 */
package com.almworks.jira.structure.cluster;

import com.almworks.jira.structure.api.util.StructureUtil;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes the local action on each node of the cluster
 */
public final class ClusterAction {
  private static final Logger logger = LoggerFactory.getLogger(ClusterAction.class);

  private final StructureMessagingService myMessagingService;
  private final String myName;
  private final Consumer<String> myLocalAction;

  public ClusterAction(StructureMessagingService messagingService, String name, Runnable localAction) {
    this(messagingService, name, o -> localAction.run());
  }

  public ClusterAction(StructureMessagingService messagingService, String name, Consumer<String> localAction) {
    if (StringUtils.isEmpty(name)) throw new IllegalArgumentException("empty name");

    myMessagingService = messagingService;
    myName = name;
    myLocalAction = localAction;
    subscribe();
  }

  public void execute() {
    execute(null);
  }

  public void execute(String data) {
    try {
      executeLocal(data);
    } finally {
      try {
        // The send sits in finally so that other nodes are told even when the local action throws;
        // a send failure is only logged, so any local exception still reaches the caller.
        myMessagingService.sendRemote(data == null ? myName : String.format("%s:%s", myName, data));
      } catch (Exception | LinkageError e) {
        logger.error("cannot send message to other nodes: " + myName);
      }
    }
  }

  @Override
  public String toString() {
    return "ClusterAction(" + myName + ")";
  }

  private void subscribe() {
    myMessagingService.addListener(s -> {
      if (myName.equals(s)) {
        executeLocal(null);
      } else {
        s = StructureUtil.nn(s);
        int colon = s.indexOf(':');
        // The check colon > 0 needs a non-empty prefix, and only the first colon splits. With name
        // "a", the message "a:b:c" runs the action with "b:c".
        if (colon > 0 && s.substring(0, colon).equals(myName)) {
          executeLocal(s.substring(colon + 1));
        }
      }
    });
  }

  private void executeLocal(String data) {
    myLocalAction.accept(data);
  }
}
