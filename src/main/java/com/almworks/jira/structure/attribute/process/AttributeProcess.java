package com.almworks.jira.structure.attribute.process;

import com.almworks.jira.structure.attribute.AttributeLoadingNeedsRestartException;
import com.almworks.jira.structure.attribute.CancelledAttributeLoadingException;

import org.jetbrains.annotations.NotNull;

/**
 * One running attribute loading. A cache clear in an intersecting dimension makes the process
 * restart, since the values it works with were dropped under it; interrupting the loading thread
 * cancels it.
 */
public class AttributeProcess {
  /**
   * A process that is never interrupted, for walks over the caches outside of loading.
   */
  public static final AttributeProcess DUMMY_PROCESS = new AttributeProcess(AttributeProcessDimension.forAll());

  @NotNull
  private final AttributeProcessDimension myDimension;
  private volatile boolean myRestartNeeded;

  public AttributeProcess(@NotNull AttributeProcessDimension dimension) {
    myDimension = dimension;
  }

  @NotNull
  public AttributeProcessDimension getDimension() {
    return myDimension;
  }

  void requestRestart() {
    if (this != DUMMY_PROCESS) myRestartNeeded = true;
  }

  public void checkInterrupted() throws AttributeProcessException {
    if (Thread.currentThread().isInterrupted()) throw new CancelledAttributeLoadingException();
    if (myRestartNeeded) throw new AttributeLoadingNeedsRestartException();
  }

  @Override
  public String toString() {
    return "process(" + myDimension + ")";
  }
}
