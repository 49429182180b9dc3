/*
 * Describes a row in EFFECTOR_RECORD holding one message together with an error flag, undo data,
 * affected items, a timestamp and a preview index. Rows get an automatic numeric id from Entity,
 * and there are no mutators, so fields are set when the row is created.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(EffectRecordAO.TABLE)
public interface EffectRecordAO extends Entity {
  public static final String TABLE = "EFFECTOR_RECORD";
  public static final String PROCESS_ID = "C_PROCESS_ID";
  public static final String EFFECT_MESSAGE = "C_EFFECT_MESSAGE";
  public static final String ERROR = "C_ERROR";
  public static final String UNDO_EFFECT = "C_UNDO_EFFECT";
  public static final String AFFECTED_ITEMS = "C_AFFECTED_ITEMS";
  public static final String TIMESTAMP = "C_TIMESTAMP";
  public static final String PREVIEW_INDEX = "C_PREVIEW_INDEX";

  /**
   * Indexed so that rows can be selected by process id without scanning the whole table.
   */
  @Accessor(PROCESS_ID)
  @Indexed
  long getProcessId();

  /**
   * The message column is required and has no length limit, unlike undo data and affected items,
   * which may be null.
   */
  @Accessor(EFFECT_MESSAGE)
  @NotNull
  @StringLength(StringLength.UNLIMITED)
  String getEffectMessage();

  /**
   * A primitive boolean, so a missing value reads as false instead of null.
   */
  @Accessor(ERROR)
  boolean isError();

  @Accessor(UNDO_EFFECT)
  @StringLength(StringLength.UNLIMITED)
  String getUndoEffect();

  @Accessor(AFFECTED_ITEMS)
  @StringLength(StringLength.UNLIMITED)
  String getAffectedItems();

  @Accessor(TIMESTAMP)
  long getTimestamp();

  /**
   * A primitive int, so a missing value reads as 0.
   */
  @Accessor(PREVIEW_INDEX)
  int getPreviewIndex();
}
