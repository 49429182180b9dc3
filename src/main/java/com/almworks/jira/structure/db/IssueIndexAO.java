/*
 * Maps an ISSUE_INDEX row holding an issue id, a structure id and an occurrence count. It extends
 * Entity, so the library supplies an int ID key. Only the count has a mutator, so the id pair is
 * fixed once created and only the count changes.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table(IssueIndexAO.TABLE)
public interface IssueIndexAO extends Entity {
  String TABLE = "ISSUE_INDEX";
  String STRUCTURE_ID = "C_STRUCTURE_ID";
  String ISSUE_ID = "C_ISSUE_ID";
  String OCCURRENCES = "C_OCCURRENCES";

  @Accessor(ISSUE_ID)
  @NotNull
  @Indexed
  long getIssueId();


  @Accessor(STRUCTURE_ID)
  @NotNull
  @Indexed
  int getStructureId();


  @Accessor(OCCURRENCES)
  @NotNull
  int getOccurrences();

  @Mutator(OCCURRENCES)
  void setOccurrences(int occ);
}
