package com.almworks.structure.commons.db;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Held while the whole database content is replaced (restore), so that background writers can
 * step aside.
 */
public class AOLock {
  private final ReentrantLock myLock = new ReentrantLock();

  public void lock() {
    myLock.lock();
  }

  public void unlock() {
    myLock.unlock();
  }

  public boolean isLocked() {
    return myLock.isLocked();
  }
}
