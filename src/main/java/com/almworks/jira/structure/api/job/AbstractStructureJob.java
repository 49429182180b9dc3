package com.almworks.jira.structure.api.job;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of jobs: runs {@link #doJob()} and keeps the errors the job reports or throws.
 */
public abstract class AbstractStructureJob implements StructureJob {
  private static final Logger logger = LoggerFactory.getLogger(AbstractStructureJob.class);

  private final List<Throwable> myErrors = Collections.synchronizedList(new ArrayList<>());

  protected abstract void doJob() throws Exception;

  @Override
  public final void job() throws Exception {
    try {
      doJob();
    } catch (Exception | Error e) {
      addError(e);
      throw e;
    }
  }

  private void addError(@NotNull Throwable e) {
    logger.debug(getJobClassName() + " error", e);
    myErrors.add(e);
  }

  /** Forgets the errors of earlier runs, before the job runs again. */
  public void reset() {
    myErrors.clear();
  }

  @NotNull
  public List<Throwable> getErrors() {
    synchronized (myErrors) {
      return new ArrayList<>(myErrors);
    }
  }

  /** @return the name of the job's class; for an anonymous class, with its enclosing class */
  @NotNull
  private String getJobClassName() {
    return getClass().getName();
  }

  @Override
  public String toString() {
    return getJobClassName();
  }
}
