/*
 * Adds restoreNote to the note manager contract; it can throw StructureException.
 */
package com.almworks.jira.structure.itemproperty.note;

import com.almworks.jira.structure.api.error.StructureException;

public interface StoredNoteManagerInternals extends StoredNoteManager {
  void restoreNote(Note note) throws StructureException;
}
