/*
 * Maps an ORDERING row: a sorter id and an indexed key identify it, and an unbounded ordering
 * string holds its content. The ordering string is the only column with a mutator.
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
@Table(OrderAO.TABLE)
public interface OrderAO extends Entity {
  String TABLE = "ORDERING";
  String SORTER_ID = "C_SORTER_ID";
  String KEY = "C_KEY";
  String ORDERING = "C_ORDERING";

  @Accessor (SORTER_ID)
  @NotNull
  long getSorterId();

  /**
   * The index speeds lookups by key but does not make keys unique, so the same key can appear
   * under several sorter ids.
   */
  @Accessor (KEY)
  @NotNull
  @Indexed
  @StringLength (190)
  String getKey();

  @Accessor (ORDERING)
  @NotNull
  @StringLength (StringLength.UNLIMITED)
  String getOrdering();

  @Mutator (ORDERING)
  void setOrdering(String value);
}
