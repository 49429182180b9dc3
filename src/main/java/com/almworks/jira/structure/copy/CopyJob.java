/*
 * Runs a structure copy as a background job through four steps: validate input, validate issues,
 * clone issues and copy the structure. It starts at the step stored in the process and runs on
 * through every later step, so a rerun continues where the previous run stopped. It takes a
 * snapshot under the process lock, works on a private state copy, and hands the created structure,
 * final status and state back through onJobFinished. InteractionRequired ends a run early when it
 * is cancelled or when the cloner has produced messages the user must see.
 */
package com.almworks.jira.structure.copy;

import com.almworks.integers.LongLongMap;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.i18n.I18n;
import com.almworks.jira.structure.api.job.AbstractStructureJob;
import com.almworks.jira.structure.api.process.ProgressSink;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.clone.IssueCloner;
import com.almworks.jira.structure.clone.IssueClonerResult;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyJob extends AbstractStructureJob {
  private static final Logger logger = LoggerFactory.getLogger(CopyJob.class);

  private final IssueCloner myIssueCloner;
  private StructureCopyProcess myProcess;
  private CopyState myState;
  private CopyStatus myStatus;
  /**
   * Progress for the current step only, delegated from the overall sink by beginStep.
   */
  private ProgressSink myProgress;
  private ProgressSink myOverallProgress;
  private Structure myCreatedStructure;

  /**
   * Step shares of the overall progress: 50 + 100 + 800, plus the copy step's 50, add up to 1000.
   */
  private static final int UNITS_VALIDATE_INPUT = 50;
  private static final int UNITS_VALIDATE_ISSUES = 100;
  private static final int UNITS_CLONE_ISSUES = 800;
  // remaining 50 units are for copying the structure itself

  public CopyJob(StructureCopyProcess process) {
    myProcess = process;
    myOverallProgress = process.getProgressSink();
    myIssueCloner = process.getIssueCloner();
  }

  public ApplicationUser getUser() {
    return myProcess.getUser();
  }

  @Override
  protected void doJob() throws Exception {
    CopyStep step;
    // State, status and step are read together under the lock so they match; the state is copied
    // so the job's field assignments do not change the process's instance until the finish.
    synchronized (myProcess.getLock()) {
      myState = new CopyState(myProcess.getState());
      myStatus = myProcess.getStatus();
      step = myProcess.getStep();
    }
    // This return comes before the try block, so a job that is not queued never calls
    // onJobFinished.
    if (myStatus != CopyStatus.QUEUED) {
      return;
    }
    myStatus = CopyStatus.RUNNING;
    myProcess.setStatus(myStatus);
    try {
      checkNotCancelled();
      // There are no breaks, on purpose: starting at VALIDATE_ISSUES, for example, also runs
      // cloning and the structure copy.
      switch (step) {
        case VALIDATE_INPUT:
          validateInput();
        case VALIDATE_ISSUES:
          validateIssues();
        case CLONE_ISSUES:
          cloneIssues();
        case COPY_STRUCTURE:
          copyStructure();
          break;
      }
    } catch (InteractionRequired e) {
      // done
    } catch (Exception | LinkageError | OutOfMemoryError e) {
      logger.warn("Error at step " + myProcess.getStep(), e);
      addError(e);
      myStatus = CopyStatus.FAILED;
    } finally {
      // A status still marked as in progress here becomes FAILED, so the process is never left
      // running.
      if (myStatus.isInProgress()) {
        myStatus = CopyStatus.FAILED;
      }
      StructureCopyProcess process = myProcess;
      CopyStatus status = myStatus;
      CopyState state = myState;
      Structure createdStructure = myCreatedStructure;
      // Fields are cleared before the callback so the finished job keeps no references; the local
      // variables carry the values into the call.
      myProcess = null;
      myState = null;
      myProgress = null;
      myOverallProgress = null;
      myCreatedStructure = null;
      process.onJobFinished(createdStructure, status, state);
    }
  }

  private void checkNotCancelled() throws InteractionRequired {
    // Cancellation is polled from the overall sink, which covers every step.
    if (myOverallProgress.isCancelled()) {
      myStatus = CopyStatus.FAILED;
      throw new InteractionRequired();
    }
  }

  private void validateInput() throws InteractionRequired {
    beginStep(CopyStep.VALIDATE_INPUT, UNITS_VALIDATE_INPUT);
    myState.clonerState = myIssueCloner.validateInput(myState.sourceIssues, myState.clonerParams, myProgress);
    checkResult();
  }

  private void validateIssues() throws InteractionRequired {
    beginStep(CopyStep.VALIDATE_ISSUES, UNITS_VALIDATE_ISSUES);
    myState.clonerState = myIssueCloner.validateIssues(myState.clonerState, myProgress);
    checkResult();
  }

  private void cloneIssues() throws InteractionRequired {
    beginStep(CopyStep.CLONE_ISSUES, UNITS_CLONE_ISSUES);
    myState.clonerResult = myIssueCloner.cloneIssues(myState.clonerState, myProgress);
    // The validated cloner state is no longer needed once a cloner result exists.
    myState.clonerState = null;
    if (myProgress.isCancelled()) {
      myStatus = CopyStatus.FAILED;
      throw new InteractionRequired();
    }
    // SUCCESS is set before the message check, so a stop for user review still reports a
    // successful clone.
    myStatus = CopyStatus.SUCCESS;
    if (!myState.clonerResult.getMessages().isEmpty()) {
      throw new InteractionRequired();
    }
  }

  private void copyStructure() throws InteractionRequired, StructureException {
    I18n i18n = myProcess.getI18n();
    // Uses the remaining 50 units of the overall progress.
    beginStep(CopyStep.COPY_STRUCTURE, 50);
    myProgress.setActivity("s.manage.copy.activity.copy-structure");
    // Within this step the increments 10 + 40 + 20 cover 70 of the 100 units; complete() in
    // finally fills the rest, even on failure.
    myProgress.initialize(100);
    try {
      Structure copy = myProcess.copyStructure(i18n, true);
      myProgress.increment(10);

      ForestCopier forestCopier = myProcess.getForestCopier();
      ForestCopierResult copierResult = forestCopier.prepare(myState.clonerResult, true);
      ItemForest itemForest = copierResult.getCopiedItemForest();
      myProgress.increment(40);

      // These replacements, together with the original-to-copied row map, are used below to carry
      // item properties over to the saved rows.
      LongLongMap rowIdReplacements = forestCopier.save(copy.getId(), itemForest).getRowIdReplacements();
      // Runs after the forest is saved, using the same copier result so adjustment rows line up
      // with the copied forest.
      myProcess.copyManualAdjustments(copy, copierResult, myState.clonerResult);
      myProgress.increment(20);

      myProcess.copySynchronizers(copy);
      myProcess.copyStructureProperties(copy);
      myProcess.copyStructureItemProperties(copy, forestCopier.getSourceForest(), copierResult.getOriginalToCopiedRowsIds(), rowIdReplacements);
      myProcess.copyViewSettings(copy);
      myCreatedStructure = copy;
      myStatus = CopyStatus.SUCCESS;
    } finally {
      myProgress.complete();
    }
  }

  /*
  Helpers
   */

  private void beginStep(CopyStep step, int units) throws InteractionRequired {
    // Checked both before and after switching the step, so a cancellation that arrives during
    // setStep stops the run before any work starts.
    checkNotCancelled();
    myProgress = myOverallProgress.delegate(units);
    myProcess.setStep(step);
    checkNotCancelled();
  }

  private void checkResult() throws InteractionRequired {
    IssueClonerResult result = StructureCopyProcess.getClonerResult(myState);
    if (result != null) {
      // A result exists only once the cloner has finished or failed; any messages stop the job so
      // the user can review them.
      myStatus = result.isSuccess() ? CopyStatus.SUCCESS : CopyStatus.FAILED;
      if (!result.getMessages().isEmpty()) {
        throw new InteractionRequired();
      }
    }
  }

  private void addError(@NotNull Throwable e) {
    // Known errors are shown with their own message and no exception; others are wrapped in an
    // internal-error text, using the class name when the message is blank.
    if (isKnownStructureException(e)) {
      myProcess.addErrorMessage(e.getLocalizedMessage(), null);
    } else {
      String message = e.getLocalizedMessage();
      if (message == null || message.trim().isEmpty()) {
        message = e.getClass().getName();
      }
      message = myProcess.getI18n().getText("s.manage.copy.internal-error", message);
      myProcess.addErrorMessage(message, e);
    }
  }

  private boolean isKnownStructureException(@NotNull Throwable e) {
    if (e instanceof StructureException) {
      StructureException se = (StructureException) e;
      // Only a failed forest source action counts as a known error.
      return StructureErrors.FOREST_SOURCE_ACTION_FAILED.equals(se.getError());
    } else {
      return false;
    }
  }

  /**
   * Thrown to stop job execution when the job is cancelled or the user has to look at the results;
   * caught in {@link #doJob()}. Used for control flow only, so no stack trace is filled in.
   */
  private static class InteractionRequired extends Exception {
    @Override
    public synchronized Throwable fillInStackTrace() {
      return this;
    }
  }
}
