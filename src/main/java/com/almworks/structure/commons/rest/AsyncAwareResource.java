package com.almworks.structure.commons.rest;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.job.StructureJob;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.util.CallableE;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A resource whose heavy requests run as jobs in a pool of the job manager, so that the pool bounds
 * how many of them run at once; the request thread waits for the result.
 */
public abstract class AsyncAwareResource {
  private static final long TIMEOUT_MINUTES = 10;

  /**
   * Prepares, on the request thread, the work that a job then does on any thread.
   */
  public abstract static class AsyncRequest<Q, R> {
    /**
     * @param resource the resource that serves the request
     */
    protected AsyncRequest(AsyncAwareResource resource) {
    }

    @NotNull
    public abstract CallableE<R, ?> callable(@NotNull Q request) throws StructureException, InvalidDataException;
  }

  protected <Q, R> R async(@NotNull Q request, @NotNull StructureJobManager jobManager, @NotNull String poolId,
    @NotNull AsyncRequest<Q, R> asyncRequest) throws StructureException, InvalidDataException, StructureJobException, ErrorResponseException
  {
    CallableE<R, ?> callable = asyncRequest.callable(request);
    ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    CompletableFuture<R> result = new CompletableFuture<>();
    jobManager.execute(new StructureJob() {
      @Override
      public void job() {
        try {
          // as the user of the request, whose permissions apply even when anonymous
          result.complete(StructureAuth.sudo(user, false, callable));
        } catch (Throwable t) {
          result.completeExceptionally(t);
        }
      }

      @Nullable
      @Override
      public ApplicationUser getUser() {
        return user;
      }
    }, poolId);
    try {
      return result.get(TIMEOUT_MINUTES, TimeUnit.MINUTES);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new StructureJobException("interrupted waiting for " + poolId + " job", e);
    } catch (TimeoutException e) {
      throw new StructureJobException(poolId + " job did not finish in time", e);
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof StructureException) throw (StructureException) cause;
      if (cause instanceof InvalidDataException) throw (InvalidDataException) cause;
      if (cause instanceof RuntimeException) throw (RuntimeException) cause;
      if (cause instanceof Error) throw (Error) cause;
      throw new StructureJobException(cause);
    }
  }
}
