/*
 * Clears the plug-in caches on this node and, on request, on the other cluster nodes. The
 * constructor registers onMessage with the messaging service, so each node's helper acts on the
 * strings that the OnAllNodes methods send. A per-user message carries the user key after a fixed
 * prefix. A node where that key resolves to no user skips the clear.
 */
package com.almworks.jira.structure.api.cache;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.jira.structure.cluster.StructureMessagingService;
import com.almworks.jira.structure.lifecycle.CacheUtil;
import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.NotNull;

/**
 * Clears the caches of the plug-in, on this node or on all nodes of the cluster. The other nodes
 * are told through the cluster messaging service.
 */
public class StructureCacheHelper {
  private static final String CLEAR_ALL = "structure-clear-caches";
  /**
   * This is the prefix of a per-user message, and the user key follows it. onMessage strips
   * exactly the prefix's length to get the key back.
   */
  private static final String CLEAR_USER = "structure-clear-user-caches:";

  private final StructureMessagingService myMessagingService;

  public StructureCacheHelper(StructureMessagingService messagingService) {
    myMessagingService = messagingService;
    // The listener is registered in the constructor, so remote clear messages are handled as soon
    // as the helper exists.
    messagingService.addListener(this::onMessage);
  }

  private void onMessage(String message) {
    if (CLEAR_ALL.equals(message)) {
      clearAllStructureCaches();
    } else if (message != null && message.startsWith(CLEAR_USER)) {
      ApplicationUser user = JiraUsers.byKey(message.substring(CLEAR_USER.length()));
      if (user != null) clearUserStructureCaches(user);
    }
  }

  public void clearAllStructureCaches() {
    CacheUtil.clearAllStructureCaches();
  }

  public void clearUserStructureCaches(@NotNull ApplicationUser user) {
    CacheUtil.clearUserStructureCaches(user);
  }

  public void clearCurrentUserStructureCaches() {
    ApplicationUser user = StructureAuth.getUser();
    if (user != null) clearUserStructureCaches(user);
  }

  public void clearAllStructureCachesOnAllNodes() {
    clearAllStructureCaches();
    myMessagingService.sendRemote(CLEAR_ALL);
  }

  public void clearUserStructureCachesOnAllNodes(@NotNull String userKey) {
    ApplicationUser user = JiraUsers.byKey(userKey);
    // The local clear runs only if the key resolves on this node. The message is sent in any case,
    // so each other node does its own lookup.
    if (user != null) clearUserStructureCaches(user);
    myMessagingService.sendRemote(CLEAR_USER + userKey);
  }
}
