/*
 * Writes a performance report to a log file once an hour. When the component starts, it registers
 * a job with the scheduled job manager. Each run appends a timestamp and the node tree of every
 * enabled performance log provider module to a file in the Jira log directory. The job is keyed by
 * JOB_KEY, so stopComponent removes the same job that startComponent added. logException wraps
 * each provider's report builder, and providers may use it themselves, so that a builder that
 * throws turns into an error leaf.
 */
package com.almworks.jira.structure.perfstats;

import com.almworks.jira.structure.api.job.ScheduledJob;
import com.almworks.jira.structure.api.job.ScheduledJobManager;
import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.extension.PerformanceLogProviderDescriptor;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.PluginAccessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the performance log providers: on the plug-in's scheduler, every hour, it appends the
 * tree of each enabled provider to the performance log in the home's log folder. Also helps the providers build their reports.
 */
public class PerformanceObserversManager extends LifecycleAwareComponent {
  private static final Logger logger = LoggerFactory.getLogger(PerformanceObserversManager.class);
  public static final String JOB_KEY = "performanceLog";
  public static final String LOG_FILE = "structure-performance.log";

  private final PluginAccessor myPluginAccessor;
  private final ScheduledJobManager myScheduledJobManager;
  private final JiraHome myJiraHome;

  public PerformanceObserversManager(PluginAccessor pluginAccessor, ScheduledJobManager scheduledJobManager, JiraHome jiraHome) {
    myPluginAccessor = pluginAccessor;
    myScheduledJobManager = scheduledJobManager;
    myJiraHome = jiraHome;
  }

  @Override
  protected void startComponent() {
    myScheduledJobManager.addJob(JOB_KEY, new ScheduledJob() {
      @Override
      public boolean shouldRun(long lastRunTime) {
        // The job is due once at least an hour has passed since lastRunTime: with a last run at 0
        // ms, a check at 3,599,999 ms returns false and one at 3,600,000 ms returns true. How
        // often shouldRun is polled is up to the job manager.
        return System.currentTimeMillis() - lastRunTime >= TimeUnit.HOURS.toMillis(1);
      }

      @Override
      public void run() {
        writeLog();
      }
    });
  }

  @Override
  protected void stopComponent() {
    // Removing by the key that startComponent used stops further hourly writes.
    myScheduledJobManager.removeJob(JOB_KEY);
  }

  private void writeLog() {
    File file = new File(myJiraHome.getLogDirectory(), LOG_FILE);
    // The file is opened in append mode, so each run adds to the earlier reports instead of
    // replacing them. UTF-8 is set explicitly rather than left to the platform charset.
    // try-with-resources closes the writer even if something escapes the catch blocks.
    try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8))) {
      // The timestamp line separates this run's report from the earlier ones in the same file.
      writer.println(Instant.now());
      for (PerformanceLogProviderDescriptor descriptor : myPluginAccessor.getEnabledModuleDescriptorsByClass(PerformanceLogProviderDescriptor.class)) {
        // Each provider's getLogs call is wrapped, so an exception from one provider becomes an
        // "error:" leaf and the loop goes on to the next provider. Trees start at indent level 1,
        // under the timestamp line.
        write(writer, logException((PerformanceLogProviderDescriptor d) -> d.getModule().getLogs()).apply(descriptor), 1);
      }
    } catch (IOException e) {
      // Only IOException is handled here, for example when the file cannot be opened for writing;
      // the run is then skipped with a warning.
      logger.warn("cannot write the performance log " + file, e);
    }
  }

  private static void write(PrintWriter writer, @Nullable NodeInfo node, int level) {
    // A provider or child may report null; nothing is written for it.
    if (node == null) return;
    // Indentation is two spaces per level: a provider's root at level 1 gets 2 spaces, its
    // children 4 and its grandchildren 6.
    for (int i = 0; i < level; i++) writer.print("  ");
    writer.println(node.getTitle());
    for (NodeInfo child : node.getNodes()) write(writer, child, level + 1);
  }

  /**
   * Makes a node builder that logs its failure and gives an error node instead, so that one bad
   * element does not spoil the whole report.
   */
  @NotNull
  public static <T> Function<T, NodeInfo> logException(@NotNull Function<T, NodeInfo> nodeBuilder) {
    return element -> {
      try {
        return nodeBuilder.apply(element);
      } catch (RuntimeException | LinkageError e) {
        logger.warn("cannot report " + element, e);
        return NodeInfo.leaf("error: " + e);
      }
    };
  }
}
