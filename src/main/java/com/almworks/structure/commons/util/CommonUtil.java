package com.almworks.structure.commons.util;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.sal.api.ApplicationProperties;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CommonUtil {
  public static final Charset UTF8 = StandardCharsets.UTF_8;

  /**
   * @throws IllegalArgumentException if the value doesn't fit into int
   */
  public static int toInt(long value) {
    if (value != (int) value) throw new IllegalArgumentException("value out of int range: " + value);
    return (int) value;
  }

  /**
   * @return the general messages and then the field messages of the collection, in one line
   */
  @NotNull
  public static String asErrorMessage(@Nullable ErrorCollection errors) {
    if (errors == null) return "";
    List<String> messages = new ArrayList<>(errors.getErrorMessages());
    messages.addAll(errors.getErrors().values());
    return String.join("; ", messages);
  }

  @NotNull
  public static String getAnonymousAvatarUrl(@NotNull String baseUrl) {
    return baseUrl + "/secure/useravatar?size=small&avatarId=" + ComponentAccessor.getAvatarManager().getAnonymousAvatarId();
  }

  public static String getJiraVersion() {
    return ComponentAccessor.getComponent(ApplicationProperties.class).getVersion();
  }

  /**
   * @return whether Jira runs as a cluster of nodes
   */
  public static boolean isDataCenter() {
    ClusterManager clusterManager = ComponentAccessor.getComponent(ClusterManager.class);
    return clusterManager != null && clusterManager.isClustered();
  }

  /**
   * @return the ID of this node in a cluster, else null
   */
  @Nullable
  public static String nodeId() {
    ClusterManager clusterManager = ComponentAccessor.getComponent(ClusterManager.class);
    return clusterManager == null ? null : clusterManager.getNodeId();
  }
}
