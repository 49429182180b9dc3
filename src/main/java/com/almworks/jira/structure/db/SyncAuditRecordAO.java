package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A row of the synchronizers' audit log. A group of actions has a header row (group id 0) with the
 * module, structure and description, and a row for each action, whose group id is the header's ID.
 */
@Preload
@Table(SyncAuditRecordAO.TABLE)
public interface SyncAuditRecordAO extends Entity {
  String TABLE = "SYNC_AUDIT";
  String SYNC_INSTANCE = "C_SYNC_INSTANCE";
  String SYNC_MODULE_KEY = "C_SYNC_MODULE_KEY";
  String STRUCTURE_ID = "C_STRUCTURE_ID";
  String TIMESTAMP = "C_TIMESTAMP";
  String GROUP_ID = "C_GROUP_ID";
  String DATA = "C_DATA";

  @NotNull
  @Indexed
  @Accessor(SYNC_INSTANCE)
  long getSyncInstance();

  /**
   * Only on header rows.
   */
  @StringLength(190)
  @Accessor(SYNC_MODULE_KEY)
  String getSyncModuleKey();

  /**
   * On header and action rows.
   */
  @Indexed
  @Accessor(STRUCTURE_ID)
  long getStructureId();

  @NotNull
  @Indexed
  @Accessor(TIMESTAMP)
  long getTimestamp();

  @NotNull
  @Indexed
  @Accessor(GROUP_ID)
  long getGroupId();

  /**
   * JSON: the description of the group on a header row, the action on an action row.
   */
  @StringLength(StringLength.UNLIMITED)
  @Accessor(DATA)
  String getData();
}
