/*
 * Keeps a volatile flag that the host's full-reindex events set and clear, so any thread can ask
 * whether the issue index is usable without taking a lock. Listening starts when the component
 * starts and ends when it stops.
 */
package com.almworks.structure.commons.lucene;

import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.index.ReindexAllCancelledEvent;
import com.atlassian.jira.issue.index.ReindexAllCompletedEvent;
import com.atlassian.jira.issue.index.ReindexAllStartedEvent;

/**
 * Follows the host's full reindexes: while one runs, the issue index can't be relied upon.
 */
public class ReindexLocker extends LifecycleAwareComponent {
  private final EventPublisher myEventPublisher;
  /**
   * Starts false, so a full reindex already running when listening begins reads as not running
   * until its completion or cancellation event arrives.
   */
  private volatile boolean myReindexing;

  public ReindexLocker(EventPublisher eventPublisher) {
    myEventPublisher = eventPublisher;
  }

  @Override
  protected void startComponent() {
    myEventPublisher.register(this);
  }

  @Override
  protected void stopComponent() {
    myEventPublisher.unregister(this);
  }

  @EventListener
  public void onReindexStarted(ReindexAllStartedEvent event) {
    myReindexing = true;
  }

  @EventListener
  public void onReindexCompleted(ReindexAllCompletedEvent event) {
    myReindexing = false;
  }

  @EventListener
  public void onReindexCancelled(ReindexAllCancelledEvent event) {
    myReindexing = false;
  }

  /**
   * @return false while a full reindex runs
   */
  public boolean isIndexUseProbablyPossible() {
    return !myReindexing;
  }
}
