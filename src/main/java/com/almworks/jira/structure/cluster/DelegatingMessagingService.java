package com.almworks.jira.structure.cluster;

import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.fugue.Effect;
import com.atlassian.jira.cluster.ClusterMessagingService;

import org.jetbrains.annotations.NotNull;

/**
 * Delegating implementation of {@link StructureMessagingService} which uses either LB cluster (dummy implementation) or DC cluster
 * (based on {@link ClusterMessagingService}) depending on the product type (Load Balanced policy or Data Center).
 */
public class DelegatingMessagingService extends LifecycleAwareComponent implements StructureMessagingService {

  private final StructureMessagingService myDelegate;

  public DelegatingMessagingService(ClusterMessagingService messagingService) {
    // The implementation is chosen once, at construction. It does not change while the component
    // lives.
    myDelegate = CommonUtil.isDataCenter() ? new ClusterMessagingServiceWrapper(messagingService) : new DummyMessagingService();
  }

  @Override
  protected void startComponent() throws Exception {
    // Start and stop are forwarded because only the Data Center wrapper registers with the cluster
    // service.
    delegateStart(myDelegate);
  }

  @Override
  protected void stopComponent() throws Exception {
    delegateStop(myDelegate);
  }

  @Override
  public void addListener(@NotNull Effect<String> listener) {
    myDelegate.addListener(listener);
  }

  @Override
  public void removeListener(@NotNull Effect<String> listener) {
    myDelegate.removeListener(listener);
  }

  @Override
  public void sendRemote(@NotNull String message) {
    myDelegate.sendRemote(message);
  }

  /**
   * Messages aren't sent on Load Balanced products
   */
  private static class DummyMessagingService implements StructureMessagingService {
    @Override
    public void addListener(@NotNull Effect<String> listener) {
      //nothing
    }

    @Override
    public void removeListener(@NotNull Effect<String> listener) {
      //nothing
    }

    @Override
    public void sendRemote(@NotNull String message) {
      //nothing
    }
  }
}
