// Stand-in for the Jira host: its single node, clustered when the data file names it (cluster, locks, messages, tasks), and its mail, written to the log.
package host;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.cluster.Node;
import com.atlassian.jira.task.TaskContext;
import com.atlassian.jira.task.TaskDescriptor;
import com.atlassian.jira.task.TaskManager;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class HostNode implements ClusterManager, ClusterMessagingService, ClusterLockService, MailServerManager, MailQueue,
  SMTPMailServer, TaskManager
{
  private static final Logger logger = LoggerFactory.getLogger(HostNode.class);

  private final Map<String, ClusterLock> myLocks = new ConcurrentHashMap<>();
  /** The id of this node (the property "jira.node.id" of the data file); null when the host is not clustered. */
  @Nullable
  private final String myNodeId;

  public HostNode(@Nullable String nodeId) {
    myNodeId = nodeId;
  }

  @Override
  public boolean isClustered() {
    return myNodeId != null;
  }

  @Override
  public String getNodeId() {
    return myNodeId;
  }

  @Override
  public Collection<Node> findLiveNodes() {
    return myNodeId == null ? Collections.emptyList() : Collections.singletonList(() -> myNodeId);
  }

  // There are no other nodes: no message comes in and none goes out.
  @Override
  public void registerListener(String channel, ClusterMessageConsumer consumer) {
  }

  @Override
  public void unregisterListener(ClusterMessageConsumer consumer) {
  }

  @Override
  public void sendRemote(String channel, String message) {
  }

  @Override
  public ClusterLock getLockForName(String lockName) {
    return myLocks.computeIfAbsent(lockName, name -> new NodeLock());
  }

  @Override
  public SMTPMailServer getDefaultSMTPMailServer() {
    return this;
  }

  @Override
  public void addItem(MailQueueItem item) {
    try {
      item.send();
    } catch (MailException e) {
      logger.warn("cannot send mail", e);
    }
  }

  @Override
  public void send(Email email) {
    logger.info("Mail to {} ({}): {}\n{}", email.getTo(), email.getMimeType(), email.getSubject(), email.getBody());
  }

  // The host runs no background tasks of its own.
  @Override
  public <V extends Serializable> TaskDescriptor<V> getTask(Long taskId) {
    return null;
  }

  @Override
  public <V extends Serializable> TaskDescriptor<V> getLiveTask(TaskContext taskContext) {
    return null;
  }

  private static class NodeLock extends ReentrantLock implements ClusterLock {
  }
}
