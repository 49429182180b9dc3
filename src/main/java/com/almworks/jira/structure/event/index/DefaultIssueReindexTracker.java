/*
 * Records which issues each thread reindexes and, when Jira reports a reindex finished, gives the
 * collected ids to the registered IssueReindexListener objects. reindexing() adds ids to a
 * per-thread buffer, and onReindexDone flushes the buffer of the thread it runs on. Large
 * reindexes are collapsed into one call. While a full reindex task is live, ids are not collected.
 * Once a thread has reindexed more than a threshold of consecutive issues from a project with a
 * live project reindex task, collection also stops, and listeners get a single fullReindexDone or
 * projectReindexDone instead. The end of a task is detected through Jira events, task progress
 * listeners and periodic polling. Nothing runs while no listener is registered.
 */
package com.almworks.jira.structure.event.index;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.customfield.index.IndexMonitor;
import com.almworks.jira.structure.util.NativeLongArray;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.project.index.ProjectIndexTaskContext;
import com.atlassian.jira.cluster.ClusterInfo;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.config.IndexTaskContext;
import com.atlassian.jira.index.ha.IndexesRestoredEvent;
import com.atlassian.jira.issue.index.ReindexAllCancelledEvent;
import com.atlassian.jira.issue.index.ReindexAllCompletedEvent;
import com.atlassian.jira.issue.index.ReindexAllStartedEvent;
import com.atlassian.jira.issue.index.ReindexIssuesCompletedEvent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.task.TaskDescriptor;
import com.atlassian.jira.task.TaskManager;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultIssueReindexTracker extends LifecycleAwareComponent implements IssueReindexTracker, IndexMonitor.Listener {
  /**
   * After a flush, buffers holding more than this many ids are dropped rather than cleared.
   */
  private static final int MAGIC_SIZE = 7;
  private static final Logger log = LoggerFactory.getLogger(DefaultIssueReindexTracker.class);
  private final EventPublisher myEventPublisher;
  private final TaskManager myTaskManager;
  private final ProjectManager myProjectManager;
  private final ClusterInfo myClusterManager;

  private final List<IssueReindexListener> myListeners = new CopyOnWriteArrayList<>();
  private final ThreadLocal<long[]> myIndexingIssues = NativeLongArray.threadLocal(1);
  /**
   * How many consecutive issues from one project a thread reindexes before it looks for a live
   * project reindex task; a dark feature can set it, default 20.
   */
  protected final int myProjectReindexCheckThreshold = DarkFeatures.getInteger("structure.defaultIssueReindexTracker.projectReindexCheckThreshold", 20);
  private final ThreadLocal<Long> myReindexingProject = ThreadLocal.withInitial(() -> null);
  /**
   * Shared across threads. A project's removal from this set is the completion signal, and only
   * the caller whose remove succeeds reports projectReindexDone, so it is reported once per watch.
   */
  private final Set<Long> myReindexingProjects = new CopyOnWriteArraySet<>();
  /**
   * These two thread-locals count a run of consecutive issues from the same project on this
   * thread.
   */
  private final ThreadLocal<Long> myLastReindexedProject = ThreadLocal.withInitial(() -> null);
  private final ThreadLocal<Integer> myReindexingProjectIssuesCount = ThreadLocal.withInitial(() -> 0);

  private final long myFullReindexCheckInterval = TimeUnit.MILLISECONDS.toNanos(DarkFeatures.getLong("structure.defaultIssueReindexTracker.fullReindexCheckInterval", TimeUnit.MINUTES.toMillis(1)));
  /**
   * Volatile because event threads write these fields while indexing threads read them.
   */
  private volatile Long myFullReindexTaskId = null;
  private volatile long myFullReindexNextCheck = 0;

  public DefaultIssueReindexTracker(EventPublisher eventPublisher, TaskManager taskManager, ProjectManager projectManager, ClusterManager clusterManager) {
    myEventPublisher = eventPublisher;
    myTaskManager = taskManager;
    myProjectManager = projectManager;
    myClusterManager = clusterManager;
  }

  /**
   * The full reindex check runs first, so project tracking and id collection are skipped while a
   * full reindex is live.
   */
  @Override
  public void reindexing(long issueId, Long projectId) {
    runIfEnabled(() -> {
      if (checkFullReindex()) return;
      if (checkProjectReindex(projectId)) return;

      NativeLongArray.add(myIndexingIssues, issueId);
    });
  }

  /**
   * Returns true, suppressing collection, while the full reindex is believed to be running. The
   * task is looked up at most once per interval, and the now - next >= 0 form stays correct if
   * nanoTime wraps. For example, with the next check due at T+60s, a call at T+10s returns true
   * without a lookup.
   */
  private boolean checkFullReindex() {
    if (myFullReindexTaskId == null) return false;
    long now = System.nanoTime();
    if (now - myFullReindexNextCheck >= 0) {
      TaskDescriptor<Serializable> taskDesc = myTaskManager.getTask(myFullReindexTaskId);
      if (isDone(taskDesc)) {
        finishFullReindex();
        return false;
      } else {
        myFullReindexNextCheck = now + myFullReindexCheckInterval;
        return true;
      }
    } else {
      return true;
    }
  }

  private boolean checkProjectReindex(@Nullable Long projectId) {
    Long reindexingProjectId = myReindexingProject.get();
    // If this thread already took over a project, the same project still in the shared set
    // suppresses collection. Otherwise, the caller that wins the remove reports completion, and a
    // lost remove only clears this thread's state. In both cases the current issue is still
    // collected.
    if (reindexingProjectId != null) {
      if (reindexingProjectId.equals(projectId) && myReindexingProjects.contains(reindexingProjectId)) {
        // still reindexing the same project
        return true;
      } else if (myReindexingProjects.remove(reindexingProjectId)) {
        // finished reindexing
        projectReindexDone(reindexingProjectId);
      } else {
        clearProjectReindex(reindexingProjectId);
      }
      return false;
    }

    if (projectId == null) return false;

    // Worked example with threshold 20: the first issue of project P stores a count of 1 after
    // reading 0, and the 21st consecutive P issue reads 20 and looks up the task. An issue from
    // another project resets the count.
    int reindexedIssuesCount;
    Long prevProjectId = myLastReindexedProject.get();
    if (projectId.equals(prevProjectId)) {
      reindexedIssuesCount = myReindexingProjectIssuesCount.get();
    } else {
      reindexedIssuesCount = 0;
      myLastReindexedProject.set(projectId);
    }
    myReindexingProjectIssuesCount.set(reindexedIssuesCount + 1);
    if (reindexedIssuesCount < myProjectReindexCheckThreshold) return false;

    TaskDescriptor<Serializable> taskDesc = findProjectReindexTask(projectId);
    // With no live task the issue is collected, and each later issue from the same project repeats
    // this lookup.
    if (taskDesc == null) return false;

    if (isDone(taskDesc)) {
      projectReindexDone(projectId);
      return false;
    }

    myReindexingProject.set(projectId);
    myReindexingProjects.add(projectId);
    // The progress listener can fire more than once, but the remove lets only one call report
    // completion.
    onTaskComplete(taskDesc, () -> {
      if (myReindexingProjects.remove(projectId)) {
        projectReindexDone(projectId);
      }
    });

    // The ids collected so far are discarded, because projectReindexDone will cover them. A buffer
    // size that differs from the counted issues is logged.
    long[] issues = myIndexingIssues.get();
    if (NativeLongArray.size(issues) != reindexedIssuesCount) {
      log.warn("Reindex was not finished by previous task.");
    }
    NativeLongArray.clear(issues);
    return true;
  }

  /**
   * Shared-set and takeover state are touched only for a non-null id, while the counters are
   * always reset. The thread-local resets affect only the calling thread, including when
   * onFullReindexStart calls this.
   */
  private void clearProjectReindex(@Nullable Long projectId) {
    if (projectId != null) {
      myReindexingProjects.remove(projectId);
      myReindexingProject.remove();
    }
    myLastReindexedProject.remove();
    myReindexingProjectIssuesCount.set(0);
  }

  private void projectReindexDone(long projectId) {
    clearProjectReindex(projectId);
    myListeners.forEach(listener -> runSafe(() -> listener.projectReindexDone(projectId)));
    log.debug("Project reindex finished for project {}", projectId);
  }

  /**
   * A missing task counts as done, so tracking ends when the task disappears. Progress of 100 also
   * counts as done.
   */
  private static boolean isDone(@Nullable TaskDescriptor<Serializable> taskDesc) {
    return taskDesc == null || taskDesc.isFinished() || taskDesc.isCancelled()
      || (taskDesc.getTaskProgressIndicator().getLastProgressEvent() != null
          && taskDesc.getTaskProgressIndicator().getLastProgressEvent().getTaskProgress() == 100L);
  }

  @Nullable
  private TaskDescriptor<Serializable> findProjectReindexTask(long projectId) {
    Project project = myProjectManager.getProjectObj(projectId);
    // Looks up the live project index task for this cluster node; an unknown project yields null.
    return project == null ? null : myTaskManager.getLiveTask(new ProjectIndexTaskContext(project, myClusterManager.getNodeId()));
  }

  @Override
  public void addListener(@NotNull IssueReindexListener delegate) {
    myListeners.add(delegate);
  }

  @Override
  public void removeListener(@NotNull IssueReindexListener delegate) {
    myListeners.remove(delegate);
  }

  @EventListener
  public void onReindexDone(ReindexIssuesCompletedEvent event) {
    runIfEnabled(() -> {
      // Reads only the buffer of the thread the publisher calls this on, so ids collected on other
      // threads are not included.
      long[] reindexed = myIndexingIssues.get();

      if (NativeLongArray.size(reindexed) == 0) return;

      clearProjectReindex(myReindexingProject.get());

      // The buffer is cleared or dropped right after every listener has returned.
      myListeners.forEach(listener -> runSafe(() -> listener.reindexDone(NativeLongArray.iterable(reindexed))));

      if (NativeLongArray.size(reindexed) > MAGIC_SIZE) {
        myIndexingIssues.remove();
      } else {
        NativeLongArray.clear(reindexed);
      }
    });
  }

  @EventListener
  public void onFullReindexStart(ReindexAllStartedEvent event) {
    runIfEnabled(() -> {
      TaskDescriptor<Serializable> taskDesc = myTaskManager.getLiveTask(new IndexTaskContext());
      if (isDone(taskDesc)) {
        log.warn("Full reindex started but task is not found");
        return;
      }

      myFullReindexTaskId = taskDesc.getTaskId();
      myFullReindexNextCheck = System.nanoTime() + myFullReindexCheckInterval;

      // Watched projects are cleared without projectReindexDone, because the full reindex covers
      // them.
      myReindexingProjects.forEach(this::clearProjectReindex);

      // The completion listener, the polling in checkFullReindex and the cancel and complete
      // events can all end the same reindex; finishFullReindex is synchronized and checks for
      // null, so fullReindexDone is sent once.
      onTaskComplete(taskDesc, this::finishFullReindex);
    });
  }

  @EventListener
  public void onFullReindexCancelled(ReindexAllCancelledEvent event) {
    runIfEnabled(this::finishFullReindex);
  }

  @EventListener
  public void onFullReindexCompleted(ReindexAllCompletedEvent event) {
    runIfEnabled(this::finishFullReindex);
  }

  @EventListener
  public void onIndexesRestored(IndexesRestoredEvent event) {
    // Restored indexes are reported as a full reindex even when no full reindex task was tracked.
    runIfEnabled(() -> myListeners.forEach(listener -> runSafe(listener::fullReindexDone)));
  }

  private synchronized void finishFullReindex() {
    if (myFullReindexTaskId != null) {
      myFullReindexTaskId = null;
      myListeners.forEach(listener -> runSafe(listener::fullReindexDone));
    }
  }

  private void runSafe(Runnable run) {
    try {
      run.run();
    } catch (Exception | LinkageError e) {
      log.warn("Fail to execute", e);
    }
  }


  @Override
  protected void startComponent() throws Exception {
    myEventPublisher.register(this);
  }

  @Override
  protected void stopComponent() throws Exception {
    myEventPublisher.unregister(this);
  }

  private void runIfEnabled(Runnable run) {
    if (!myListeners.isEmpty()) run.run();
  }

  private void onTaskComplete(TaskDescriptor<Serializable> task, Runnable run) {
    // Each progress event re-fetches the task and re-checks isDone, so run can execute more than
    // once; the callers guard against that.
    task.getTaskProgressIndicator().addListener(taskProgressEvent -> {
      if (isDone(myTaskManager.getTask(taskProgressEvent.getTaskId()))) {
        run.run();
      }
    });
  }
}
