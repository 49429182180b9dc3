package com.almworks.jira.structure.api.attribute.subscription;

import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.attribute.AttributeErrorInfo;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.pull.DataVersion;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A subscription to the values of some attributes for some rows of a forest.
 */
public interface AttributeSubscription {
  @NotNull
  Long getSubscriptionId();

  @Nullable
  ForestSpec getForest();

  @NotNull
  Collection<AttributeSpec<?>> getAttributes();

  @NotNull
  LongList getRows();

  /**
   * Changes the forest, attributes or rows, all in one step.
   */
  void changeSubscription(@NotNull Consumer<AttributeSubscriptionPatch> patch);

  /**
   * Starts loading the values, if they are not being loaded already.
   *
   * @return completes with the version of the loaded values
   */
  @NotNull
  CompletableFuture<DataVersion> loadValues();

  boolean isLoadingValues();

  /**
   * @param fromVersion the version the client has, or null for all values
   */
  @NotNull
  AttributeSubscriptionUpdate getUpdate(@Nullable DataVersion fromVersion);

  /**
   * @return subscribed rows that the user cannot see
   */
  @NotNull
  LongSet getInaccessibleRows();

  /**
   * @return the loading errors since the last call
   */
  @NotNull
  Collection<AttributeErrorInfo> drainAttributeErrors();
}
