/*
 * Stores one change to a generic item in GENERIC_ITEM_HISTORY: the item's long id and type, the
 * old and new name, description and parameters, the author, a timestamp and a create flag. The
 * item id, type and timestamp are indexed, so the history of one item or a time range can be
 * queried. The old values may be null, while the new name is required.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(GenericItemHistoryRecordAO.TABLE)
public interface GenericItemHistoryRecordAO extends Entity {
  public static final String TABLE = "GENERIC_ITEM_HISTORY";

  /**
   * The IS_CREATE constant maps to the column named C_CREATE, not C_IS_CREATE.
   */
  public static final String LONG_ID = "C_LONG_ID";
  public static final String TYPE_ID = "C_TYPE_ID";
  public static final String OLD_NAME = "C_OLD_NAME";
  public static final String OLD_DESCRIPTION = "C_OLD_DESCRIPTION";
  public static final String OLD_PARAMETERS = "C_OLD_PARAMETERS";
  public static final String NEW_NAME = "C_NEW_NAME";
  public static final String NEW_DESCRIPTION = "C_NEW_DESCRIPTION";
  public static final String NEW_PARAMETERS = "C_NEW_PARAMETERS";
  public static final String AUTHOR = "C_AUTHOR";
  public static final String TIMESTAMP = "C_TIMESTAMP";
  public static final String IS_CREATE = "C_CREATE";

  /**
   * Together with the type id, this identifies which item the record belongs to.
   */
  @Accessor(LONG_ID)
  @NotNull
  @Indexed
  long getItemLongId();

  @Accessor(TYPE_ID)
  @NotNull
  @Indexed
  int getTypeId();

  /**
   * The old name is nullable, unlike the new name, so a record can have no previous name.
   */
  @Accessor(OLD_NAME)
  @StringLength(190)
  String getOldName();

  @Mutator(OLD_NAME)
  void setOldName(String key);

  @Accessor(OLD_DESCRIPTION)
  @StringLength(StringLength.UNLIMITED)
  String getOldDescription();

  @Mutator(OLD_DESCRIPTION)
  void setOldDescription(String description);

  @Accessor(OLD_PARAMETERS)
  @StringLength(StringLength.UNLIMITED)
  String getOldParameters();

  @Mutator(OLD_PARAMETERS)
  void setOldParameters(String params);

  /**
   * Required, so every record stores the name the item has after the change.
   */
  @Accessor(NEW_NAME)
  @NotNull
  @StringLength(190)
  String getNewName();

  @Mutator(NEW_NAME)
  void setNewName(String key);

  @Accessor(NEW_DESCRIPTION)
  @StringLength(StringLength.UNLIMITED)
  String getNewDescription();

  @Mutator(NEW_DESCRIPTION)
  void setNewDescription(String description);

  @Accessor(NEW_PARAMETERS)
  @StringLength(StringLength.UNLIMITED)
  String getNewParameters();

  @Mutator(NEW_PARAMETERS)
  void setNewParameters(String parameters);

  /**
   * The author key has no length limit and may be null.
   */
  @Accessor(AUTHOR)
  @StringLength(StringLength.UNLIMITED)
  String getAuthorKey();

  /**
   * Indexed and required, so records can be ordered or filtered by time.
   */
  @Accessor(TIMESTAMP)
  @NotNull
  @Indexed
  long getTimestamp();

  /**
   * A required boolean that separates records of item creation from later edits.
   */
  @Accessor(IS_CREATE)
  @NotNull
  boolean isCreate();

}
