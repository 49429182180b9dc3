// Stand-in for the shared application layer (SAL): a component that the host starts when it is up and stops on shutdown (declaration only).
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
  void onStart();

  void onStop();
}
