// Stand-in for the fugue library: handles an exception of a failed attempt; rethrowing it stops retrying.
package com.atlassian.fugue.retry;

public interface ExceptionHandler {
  void handle(RuntimeException e);
}
