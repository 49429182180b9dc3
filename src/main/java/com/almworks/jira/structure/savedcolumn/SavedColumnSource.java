/*
 * Defines a provider of saved columns, identified by getId, that reads, creates, updates, deletes
 * and moves columns grouped in keyed lists. Each operation takes a SavedColumnContext describing
 * the acting user, and separate checks report whether a column may be read, edited or moved.
 */
package com.almworks.jira.structure.savedcolumn;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.structure.commons.rest.util.ErrorCollection;

import java.util.List;

public interface SavedColumnSource {
  String getId();

  SavedColumn getColumn(long columnId, SavedColumnContext context);

  List<SavedColumnList> getColumnLists(SavedColumnContext context);

  SavedColumn createColumn(String listKey, SavedColumnInputParameters parameters, SavedColumnContext context)
    throws StructureException;

  void updateColumn(long columnId, SavedColumnInputParameters parameters, SavedColumnContext context)
    throws StructureException;

  void deleteColumn(long columnId, SavedColumnContext context) throws StructureException;

  /**
   * Moves a column from its current list to the new one
   */
  void moveColumn(long columnId, String newListKey, SavedColumnContext context) throws StructureException;

  boolean isReadable(long columnId, SavedColumnContext context);

  boolean isEditable(long columnId, SavedColumnContext context);

  boolean isMovable(long columnId, String listKey, SavedColumnContext context);

  /**
   * This overload also takes an ErrorCollection, where reasons for refusing the move can be
   * gathered.
   */
  boolean isMovable(long columnId, String listKey, SavedColumnContext context, ErrorCollection errors);
}
