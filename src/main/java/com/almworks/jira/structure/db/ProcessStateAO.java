/*
 * Maps a PROCESS_STATE row whose timestamp and integer status are required, while parameters,
 * managing user, activity text, percent complete and the cancelled flag are optional. Most columns
 * have mutators, so one row can be loaded and updated in place as work advances. The managing user
 * has no mutator and is fixed after the row is created.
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

@Table(ProcessStateAO.TABLE)
@Preload
@SystemEntity
public interface ProcessStateAO extends Entity {
  String TABLE = "PROCESS_STATE";
  String TIMESTAMP = "C_TIMESTAMP";
  String STATUS = "C_STATUS";
  String PARAMETERS = "C_PARAMETERS";
  String MANAGING_USER = "C_MANAGING_USER";
  String ACTIVITY = "C_ACTIVITY";
  String PERCENT_COMPLETE = "C_PERCENT_COMPLETE";
  String CANCELLED = "C_CANCELLED";

  @Accessor (TIMESTAMP)
  @NotNull
  long getTimestamp();

  @Mutator (TIMESTAMP)
  void setTimestamp(long timestamp);

  @Accessor (STATUS)
  @NotNull
  int getStatus();

  @Mutator (STATUS)
  void setStatus(int status);

  @Accessor (PARAMETERS)
  @StringLength (StringLength.UNLIMITED)
  String getParameters();

  @Mutator (PARAMETERS)
  void setParameters(String params);

  @Accessor (MANAGING_USER)
  @StringLength (190)
  String getManagingUser();

  @Accessor (ACTIVITY)
  @StringLength (StringLength.UNLIMITED)
  String getActivity();

  @Mutator (ACTIVITY)
  void setActivity(String activity);

  /**
   * Boxed Integer: null means no percentage has been recorded, which differs from 0.
   */
  @Accessor (PERCENT_COMPLETE)
  Integer getPercentComplete();

  @Mutator (PERCENT_COMPLETE)
  void setPercentComplete(Integer percentComplete);

  /**
   * Boxed Boolean, so besides true and false the value can be null, and readers must handle all
   * three cases.
   */
  @Accessor (CANCELLED)
  Boolean getCancelled();

  @Mutator (CANCELLED)
  void setCancelled(Boolean cancelled);
}
