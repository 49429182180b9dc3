/*
 * Issues increasing DataVersion numbers under a runtime signature. When the int counter overflows,
 * the signature is renewed and the counter reset, and SequenceOverflowException is thrown.
 * withOverflowProtection catches that exception, runs cleanup and retries the whole callable,
 * giving up after MAX_ATTEMPTS overflows.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculationSequence {
  private static final Logger logger = LoggerFactory.getLogger(CalculationSequence.class);
  private static final int MAX_ATTEMPTS = 10;

  private final String myName;
  /**
   * Replaced on each overflow, so versions issued after a reset differ from earlier ones with the
   * same number.
   */
  private int mySignature = StructureUtil.createRuntimeSignature();
  private int mySequence = 0;

  public CalculationSequence(String name) {
    myName = name;
  }

  public DataVersion next() throws SequenceOverflowException {
    int sequence = ++mySequence;
    // on integer overflow, start over with a new signature
    if (sequence < 0) {
      mySignature = StructureUtil.createRuntimeSignature();
      mySequence = 0;
      throw new SequenceOverflowException("SAS calculation sequence overflow: " + myName);
    }
    return new DataVersion(mySignature, sequence);
  }

  public static <T> T withOverflowProtection(Runnable cleanup, OverflowingCallable<T> callable)
    throws AttributeProcessException
  {
    int attempt = 0;
    // Attempts run 1 through 10. AttributeProcessException from the callable propagates at once;
    // only overflows are retried.
    while (++attempt <= MAX_ATTEMPTS) {
      try {
        return callable.call();
      } catch (SequenceOverflowException e) {
        logger.info(e.getMessage());
        // Cleanup runs after every overflow, before the next attempt.
        cleanup.run();
      }
    }
    throw new StructureRuntimeException("calculation sequence was overflown " + MAX_ATTEMPTS + " times!");
  }

  public interface OverflowingCallable<T> {
    T call() throws SequenceOverflowException, AttributeProcessException;
  }

  public static class SequenceOverflowException extends Exception {
    public SequenceOverflowException(String message) {
      super(message);
    }
  }
}
