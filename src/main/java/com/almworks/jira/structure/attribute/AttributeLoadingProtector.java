package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceEvent;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.jira.structure.util.functions.IntConsumerE;
import com.almworks.jira.structure.util.functions.IntFunctionE;
import com.almworks.jira.structure.util.functions.SupplierE;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A shield for the attribute cache, which advances the cache generation upon given period or when the current
 * generation grows too big.
 *
 * Guaranties that the current generation number is only increasing.
 * Tracks which generations are possibly being used, so that the cleanup is deferred until used generation are complete.
 *
 * Due to concurrent nature of loading, exact size and accurate number of generation transits cannot be guaranteed.
 */
public class AttributeLoadingProtector implements ValueCacheListener {
  private static final Logger logger = LoggerFactory.getLogger(AttributeLoadingProtector.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  private static final long DEFAULT_GENERATION_MAX_TIME = TimeUnit.MINUTES.toMillis(5);

  private final long myGenerationMaxTime = DarkFeatures.getLong(
      "structure.attribute.cleanup.generationTimeout", DEFAULT_GENERATION_MAX_TIME);
  private final int myGenerationMaxValuesCount = DarkFeatures.getInteger(
      "structure.attribute.cleanup.generationMaxValuesCount", 10000);
  private final int myMaxLoadingRestartAttempts = DarkFeatures.getInteger(
      "structure.attribute.cleanup.maxLoadingRestartAttempts", 10);

  private final Object myLock = new Object();
  /**
   * Volatile because the cache listeners read it without the lock. Writes happen under the lock or
   * in the constructor.
   */
  private volatile int myCurrentGeneration;
  private long myNextGenerationTime;
  private final AtomicInteger myEstimatedValuesInCurrentGeneration = new AtomicInteger();
  private final ConcurrentNavigableMap<Integer, Integer> myUsedGenerations = new ConcurrentSkipListMap<>();
  private int myLastUsedGeneration;
  private final AttributePerformanceTracker myPerformanceTracker;

  public AttributeLoadingProtector(AttributePerformanceTracker performanceTracker) {
    myPerformanceTracker = performanceTracker;
    // do this so that the first generated is not too low, it may save a potential/theoretical hassle
    // (whatever "oldGeneration" is used to remove a value, it represents the future)
    myLastUsedGeneration = determineGeneration();
  }

  @Override
  public String toString() {
    return "AttributeLoadingProtector";
  }

  @Override
  public void onNewCachedValue(int generation) {
    // Values are counted only for the current generation. The count is an estimate, since the
    // generation may advance between the check and the increment.
    if (generation == myCurrentGeneration) {
      myEstimatedValuesInCurrentGeneration.incrementAndGet();
    }
  }

  @Override
  public void onCachedValueGenerationChange(int oldGeneration, int newGeneration) {
    if (newGeneration == myCurrentGeneration) {
      myEstimatedValuesInCurrentGeneration.incrementAndGet();
    }
  }

  public int getCurrentGeneration() {
    synchronized (myLock) {
      final int generation = myCurrentGeneration;
      // A generation of zero is reported as -1.
      return generation != 0 ? generation : -1;
    }
  }

  /** Returns the last generation which should be assumed clean. */
  public int getLastUnusedGeneration() {
    synchronized (myLock) {
      final Integer firstKey = Optional.ofNullable(myUsedGenerations.firstEntry()).map(Map.Entry::getKey).orElse(null);
      if (firstKey != null)
        return firstKey - 1;
      return myLastUsedGeneration - 1;
    }
  }

  public void safeRunWithGeneration(IntConsumerE<AttributeProcessException> action)
  {
    safeRunWithGeneration(null, gen -> {action.accept(gen); return null; });
  }

  public <T> T safeRunWithGeneration(T defaultAnswer, IntFunctionE<T, AttributeProcessException> action) {
    return safeRun(defaultAnswer, () -> tryOnce(action));
  }

  /**
   * Retries restart requests up to myMaxLoadingRestartAttempts times, then throws
   * StructureRuntimeException wrapping the last one. Cancellation and any other process exception
   * return defaultAnswer. With zero attempts configured, it throws at once with a null cause.
   */
  public <T> T safeRun(T defaultAnswer, SupplierE<T, AttributeProcessException> action) {
    Exception lastException = null;
    for (int i =0; i < myMaxLoadingRestartAttempts; i++) {
      try {
        return action.get();
      } catch (AttributeLoadingNeedsRestartException e) {
        myPerformanceTracker.count(AttributePerformanceEvent.PROCESS_RESTARTED);
        lastException = e;
      } catch (CancelledAttributeLoadingException e) {
        myPerformanceTracker.count(AttributePerformanceEvent.CANCELLED_LOAD);
        return defaultAnswer;
      } catch (AttributeProcessException e) {
        assert false;
        myPerformanceTracker.count(AttributePerformanceEvent.UNKNOWN_PROCESS_EXCEPTION);
        considerateLogger.warn(e.getClass().getSimpleName(),"unsupported AttributeProcessException");
        return defaultAnswer;
      }
    }
    myPerformanceTracker.count(AttributePerformanceEvent.RESTARTS_LIMIT_REACHED);
    throw new StructureRuntimeException(lastException);
  }

  private <T> T tryOnce(IntFunctionE<T, AttributeProcessException> action) throws AttributeProcessException {
    final int generation;
    synchronized (myLock) {
      generation = determineGeneration();
      // This per-generation reference count is taken under the lock, so getLastUnusedGeneration
      // never misses a generation that has just been handed out.
      myUsedGenerations.compute(generation, (k, g) -> g != null ? g + 1 : 1);
      // Together with myUsedGenerations, this keeps getLastUnusedGeneration below any generation
      // that is currently in use or has been handed out.
      myLastUsedGeneration = Math.max(myLastUsedGeneration, generation);
    }
    try {
      return action.apply(generation);
    } finally {
      // Runs even if the action throws. The entry is removed when its count reaches zero, so the
      // map holds only generations in use.
      myUsedGenerations.computeIfPresent(generation, (k, g) -> g - 1 > 0 ? g - 1 : null);
    }
  }

  /**
   * The caller holds myLock, or is the constructor. The generation advances when none exists yet,
   * when the period has elapsed, or when the estimated value count reaches its limit. Comparing by
   * difference keeps nanoTime wraparound harmless. The default 5 minutes is 300,000,000,000 ns.
   */
  private int determineGeneration() {
    final long now = System.nanoTime();
    if (myCurrentGeneration == 0
        || (now - myNextGenerationTime) >= 0
        || myEstimatedValuesInCurrentGeneration.get() >= myGenerationMaxValuesCount) {
      myEstimatedValuesInCurrentGeneration.set(0);
      myCurrentGeneration++;
      myNextGenerationTime = calculateNextGenerationTime(now);
      logger.debug("{}: advanced to generation {}", this, myCurrentGeneration);
    }
    return myCurrentGeneration;
  }

  private long calculateNextGenerationTime(long now) {
    return now + TimeUnit.MILLISECONDS.toNanos(myGenerationMaxTime);
  }

}
