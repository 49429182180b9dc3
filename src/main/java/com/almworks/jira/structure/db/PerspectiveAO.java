/*
 * Maps a PERSPECTIVE row keyed by a caller-supplied long id. The row holds an unbounded spec
 * string and an indexed last-used time, which is the only mutable column.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(PerspectiveAO.TABLE)
public interface PerspectiveAO extends RawEntity<Long> {
  String TABLE = "PERSPECTIVE";
  String ID = "C_ID";
  String LAST_USED = "C_LAST_USED";
  String SPEC = "C_SPEC";

  @NotNull
  @PrimaryKey(ID)
  long getId();


  /**
   * Indexed so rows can be selected or ordered by last use without a full scan.
   */
  @Accessor(LAST_USED)
  @NotNull
  @Indexed
  long getLastUsed();

  @Indexed
  @Mutator(LAST_USED)
  void setLastUsed(long lastUsed);


  @Accessor(SPEC)
  @NotNull
  @StringLength (StringLength.UNLIMITED)
  String getSpec();
}
