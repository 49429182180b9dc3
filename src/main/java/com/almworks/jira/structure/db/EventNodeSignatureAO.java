/*
 * Keeps one row per node id in NODE_SIGNS_V2, with an event-id range, an int signature and an
 * update time. Only the signature and the update time have mutators, so the node and the range are
 * fixed once the row exists.
 */
package com.almworks.jira.structure.db;

import com.almworks.structure.commons.db.SystemEntity;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Preload
@Table(EventNodeSignatureAO.TABLE)
@SystemEntity
public interface EventNodeSignatureAO extends Entity {
  public static final String TABLE = "NODE_SIGNS_V2";
  public static final String NODE = "C_NODE";
  public static final String MIN_EID = "C_MINEID";
  public static final String MAX_EID = "C_MAXEID";
  public static final String SIGNATURE = "C_SIGN";
  public static final String UPDATED = "C_UPDATED";

  /**
   * Unique, so inserting a second row for the same node fails at the database level.
   */
  @Accessor(NODE)
  @StringLength(190)
  @NotNull
  @Unique
  String getNodeId();

  /**
   * Primitive longs, so the min and max of the range read as 0 when unset.
   */
  @Accessor(MIN_EID)
  long getMinEid();

  @Accessor(MAX_EID)
  long getMaxEid();

  @Accessor(SIGNATURE)
  int getSignature();

  /**
   * The signature and the update time are usually written together when a node's state changes.
   */
  @Mutator(SIGNATURE)
  void setSignature(int sign);

  @Accessor(UPDATED)
  long getUpdated();

  @Mutator(UPDATED)
  void setUpdated(long time);
}
