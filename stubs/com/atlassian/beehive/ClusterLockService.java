// Stand-in for the cluster lock API: gives the cluster lock of a name (declaration only).
package com.atlassian.beehive;

public interface ClusterLockService {
  ClusterLock getLockForName(String lockName);
}
