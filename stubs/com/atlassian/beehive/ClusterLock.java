// Stand-in for the cluster lock API: a lock shared by the nodes of a cluster (declaration only).
package com.atlassian.beehive;

import java.util.concurrent.locks.Lock;

public interface ClusterLock extends Lock {
}
