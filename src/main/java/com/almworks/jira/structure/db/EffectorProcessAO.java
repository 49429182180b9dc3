/*
 * Holds one row in EFFECTOR_PROCESS with parameters, a preview, a status string, the user, a
 * handle id, lifecycle times, a node id and an acknowledged flag. There are no mutators, so values
 * come from row creation or from code that writes the columns by name through these constants.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(EffectorProcessAO.TABLE)
public interface EffectorProcessAO extends Entity {
  public static final String TABLE = "EFFECTOR_PROCESS";
  public static final String PARAMETERS = "C_PARAMETERS";
  public static final String EFFECTOR_PREVIEW = "C_EFFECTOR_PREVIEW";
  public static final String STATUS = "C_STATUS";
  public static final String USER_KEY = "C_USER_KEY";
  public static final String PROCESS_HANDLE_ID = "C_PROCESS_HANDLE_ID";
  public static final String START_TIME = "C_START_TIME";
  public static final String FINISH_TIME = "C_FINISH_TIME";
  public static final String CREATED = "C_CREATED";
  public static final String QUEUED = "C_QUEUED";
  public static final String NODE_ID = "C_NODE_ID";
  public static final String ACKNOWLEDGED = "C_ACKNOWLEDGED";

  @Accessor(PARAMETERS)
  @StringLength(StringLength.UNLIMITED)
  String getParameters();

  @Accessor(EFFECTOR_PREVIEW)
  @StringLength(StringLength.UNLIMITED)
  String getEffectorPreview();

  /**
   * Status is the only required text column and is limited to 190 characters.
   */
  @Accessor(STATUS)
  @NotNull
  @StringLength(190)
  String getStatus();

  @Accessor(USER_KEY)
  @StringLength(190)
  String getUserKey();

  /**
   * A primitive long, so an unset handle reads as 0.
   */
  @Accessor(PROCESS_HANDLE_ID)
  long getProcessHandleId();

  /**
   * Start, finish and queued times are boxed, so each one is null until that stage is recorded.
   */
  @Accessor(START_TIME)
  Long getStartTime();

  @Accessor(FINISH_TIME)
  Long getFinishTime();

  @Accessor(QUEUED)
  Long getQueued();

  /**
   * Created is primitive, unlike the other times, so it always reads as a number.
   */
  @Accessor(CREATED)
  long getCreated();

  @Accessor(NODE_ID) // this can be null
  @StringLength(190)
  String getNodeId();

  /**
   * A primitive boolean, so a missing value reads as false.
   */
  @Accessor(ACKNOWLEDGED)
  boolean isAcknowledged();
}
