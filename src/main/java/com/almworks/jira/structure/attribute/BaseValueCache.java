/*
 * Keeps one state per AttributeKey in a concurrent map and creates it on first request through the
 * subclass's createState. Bulk walks over the states check the given process for interruption
 * before each state. Clearing drops states and then interrupts the registered processes of the
 * matching dimension; subclasses can narrow that dimension by overriding the two dimension
 * methods.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.attribute.process.AttributeProcess;
import com.almworks.jira.structure.attribute.process.AttributeProcessDimension;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.process.AttributeProcessRegistry;
import com.almworks.jira.structure.util.functions.BiConsumerE;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cached attribute states by attribute key. Dropping states makes the running processes of the
 * same dimension restart.
 */
public abstract class BaseValueCache<K, S extends CachedAttributeState<K, ?>> implements ValueCacheManager.CacheHolder {
  private final AttributeProcessRegistry myProcessRegistry;
  /**
   * States are created lazily and stay until clear or clearForUser removes them.
   */
  private final ConcurrentMap<AttributeKey<?>, S> myStates = new ConcurrentHashMap<>();

  protected BaseValueCache(AttributeProcessRegistry processRegistry) {
    myProcessRegistry = processRegistry;
  }

  /**
   * Dimension of the processes that clear interrupts; by default all of them.
   */
  protected AttributeProcessDimension getClearDimension() {
    return AttributeProcessDimension.forAll();
  }

  protected AttributeProcessDimension getClearForUserDimension(@NotNull String userKey) {
    return AttributeProcessDimension.forUser(userKey);
  }

  public abstract <T> S createState(AttributeLoaderInfo<T> loaderInfo, AttributeKey<T> key);

  @NotNull
  public <T> S getState(@NotNull AttributeKey<T> key, @NotNull AttributeLoaderInfo<T> loaderInfo) {
    // computeIfAbsent makes concurrent first requests for a key share one state. loaderInfo is
    // used only when the state is created, so a later call with other info gets the existing
    // state.
    return myStates.computeIfAbsent(key, k -> createState(loaderInfo, key));
  }

  @Nullable
  public S getStateIfPresent(@NotNull AttributeKey<?> key) {
    return myStates.get(key);
  }

  /**
   * Runs the action for each state; the process is checked before each one.
   */
  public void forEachAttribute(BiConsumerE<AttributeKey<?>, S, AttributeProcessException> action, AttributeProcess process)
    throws AttributeProcessException
  {
    for (Map.Entry<AttributeKey<?>, S> e : myStates.entrySet()) {
      // Checked once per state, so an interrupted process stops after the state it is working on.
      process.checkInterrupted();
      action.accept(e.getKey(), e.getValue());
    }
  }

  protected void invalidateValues(int sequence, AttributeProcess process) throws AttributeProcessException {
    // Every state is invalidated with the same sequence.
    forEachAttribute((key, state) -> state.invalidateAll(sequence), process);
  }

  @Override
  public void visitCachedValues(Function<AttributeSpec<?>, CachedValueVisitor> visitorFactory, AttributeProcess process)
    throws AttributeProcessException
  {
    forEachAttribute((key, state) -> state.getValueStorage().visitCachedValues(visitorFactory.apply(key.getSpec())), process);
  }

  public void clear() {
    myStates.clear();
    // States are removed first, then the processes of the clear dimension are interrupted.
    myProcessRegistry.interrupt(getClearDimension());
  }

  /**
   * Drops the states kept for the user.
   */
  public void clearForUser(@NotNull String userKey) {
    // Only keys whose dimension names this user are removed; keys without a dimension, or whose
    // dimension has another or a null user key, stay.
    myStates.keySet().removeIf(key -> key.getDimension() != null && userKey.equals(key.getDimension().getUserKey()));
    myProcessRegistry.interrupt(getClearForUserDimension(userKey));
  }
}
