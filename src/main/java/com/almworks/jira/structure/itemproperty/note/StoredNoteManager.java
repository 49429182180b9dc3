package com.almworks.jira.structure.itemproperty.note;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every change after creation is addressed by note id rather than by passing a Note.
 */
public interface StoredNoteManager {
  /**
   * Finds the note by its primary key
   * @param noteId the note's primary key, not null
   * @return found note or null
   */
  @Nullable Note getNote(@NotNull String noteId);

  /**
   * Creates a new note.
   * @return the new note, not null
   */
  @NotNull Note createNote(@NotNull String permissionSchemeSpec, long created);

  /**
   * Creates a new note.
   *
   * @param name   the name of the note
   * @param permissionSchemeSpec the permission scheme spec or null
   * @param archived creates an already-archived note
   * @return the newly created note
   */
  @NotNull Note createNote(@NotNull String name, String permissionSchemeSpec, boolean archived);

  /**
   * Renames the note with its id to a new name
   * @param noteId the note's id, not null
   * @param name the note's new name, not null
   */
  void renameNote(@NotNull String noteId, @NotNull String name);

  /**
   * Archives the specified note.
   * @param noteId the note's id, not null
   */
  void archiveNote(@NotNull String noteId);

  /**
   * Iterates through all notes, both archived and not.
   * @param rowPanel the consumer to pass all notes to
   */
  void streamNotes(Consumer<Note> rowPanel);

  /**
   * Same as streamNotes, but archived notes are never passed to the consumer.
   */
  void streamUnarchivedNotes(Consumer<Note> rowPanel);
}
