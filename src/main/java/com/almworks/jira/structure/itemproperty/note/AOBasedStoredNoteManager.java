/*
 * Keeps notes as NoteAO rows and returns them as Note values whose id is the note id prefix plus
 * the row ID; getRowId reverses this and rejects anything else. getNote checks view permission on
 * the row's permission scheme. getEditable guards rename and archive: the note must exist, be
 * unarchived, and have a scheme the user may edit. Archiving runs a prepared UPDATE from a lazily
 * held SQL template, and streaming reads every row, optionally skipping archived ones. restoreNote
 * writes a Note back under its old row ID.
 */
package com.almworks.jira.structure.itemproperty.note;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.db.NoteAO;
import com.almworks.jira.structure.permissionscheme.PermissionSchemeManager;
import com.almworks.jira.structure.permissionscheme.StructureBasedPermissionScheme;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.util.StrongLazyReference;
import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stored notes, one NoteAO row each; a note's id is the note id prefix followed by the row id.
 * The current user reads the notes that their permission scheme lets them view, and renames or
 * archives those it lets them edit; other requests find no note or change nothing.
 */
public class AOBasedStoredNoteManager implements StoredNoteManagerInternals {
  private final AOHelper myAO;
  private final StructureDatabaseProvider myDbProvider;
  private final PermissionSchemeManager myPermissionSchemeManager;
  /**
   * Template with placeholders for the NoteAO table, its ARCHIVED column and its ID column; the
   * two question marks are bound in archiveNote.
   */
  private final StrongLazyReference<String> myArchiveSql;

  public AOBasedStoredNoteManager(AOHelper ao, StructureDatabaseProvider dbProvider, PermissionSchemeManager permissionSchemeManager) {
    myAO = ao;
    myDbProvider = dbProvider;
    myPermissionSchemeManager = permissionSchemeManager;
    myArchiveSql = ao.sql("UPDATE %s SET %s = ? WHERE %s = ?", NoteAO.class, NoteAO.ARCHIVED, "ID");
  }

  @Nullable
  @Override
  public Note getNote(@NotNull String noteId) {
    Integer id = getRowId(noteId);
    NoteAO note = id == null ? null : myAO.get(NoteAO.class, id);
    // A stored note the user may not view gives null, exactly like a missing note or a malformed
    // id, so callers cannot tell these cases apart.
    return note == null || !myPermissionSchemeManager.hasViewPermission(note.getPermissionScheme()) ? null : toNote(note);
  }

  @NotNull
  @Override
  public Note createNote(@NotNull String name, long structureId) {
    // Notes created this way use the permission scheme of that structure and start unarchived.
    return createNote(name, StructureBasedPermissionScheme.encodeScheme(structureId), false);
  }

  @NotNull
  @Override
  public Note createNote(@NotNull String name, String permissionSchemeSpec, boolean archived) {
    // The creation time is the current system time in milliseconds; no permission is checked when
    // creating.
    return toNote(myAO.create(NoteAO.class, new DBParam(NoteAO.NAME, name), new DBParam(NoteAO.PERMISSION_SCHEME, permissionSchemeSpec),
      new DBParam(NoteAO.CREATED, System.currentTimeMillis()), new DBParam(NoteAO.ARCHIVED, archived)));
  }

  @Override
  public void renameNote(@NotNull String noteId, @NotNull String name) {
    NoteAO note = getEditable(noteId);
    if (note != null) {
      note.setName(name);
      AOHelper.save(note);
    }
  }

  @Override
  public void archiveNote(@NotNull String noteId) {
    NoteAO note = getEditable(noteId);
    // Archived notes, notes the user may not edit and unparsable ids all return without any change
    // or error.
    if (note == null) return;
    try (Connection connection = myAO.getConnection();
         PreparedStatement ps = myDbProvider.preparedStatement(connection, myArchiveSql.get())) {
      // Parameter 1 is the new ARCHIVED value and parameter 2 the row ID, in the order of the
      // question marks in the template.
      myDbProvider.setParameter(ps, 1, true);
      myDbProvider.setParameter(ps, 2, note.getID());
      ps.executeUpdate();
    } catch (SQLException e) {
      // SQL failures surface as the unchecked StorageSubsystemException, with the note id in the
      // message.
      throw new StorageSubsystemException("cannot archive note " + noteId, e);
    }
  }

  @Override
  public void streamNotes(Consumer<Note> rowPanel) {
    stream(rowPanel, false);
  }

  @Override
  public void streamUnarchivedNotes(Consumer<Note> rowPanel) {
    stream(rowPanel, true);
  }

  /**
   * No permission check is made while streaming. Each row read becomes a Note, and archived rows
   * are skipped only when unarchivedOnly is true.
   */
  private void stream(Consumer<Note> consumer, boolean unarchivedOnly) {
    myAO.stream(NoteAO.class, new EntityStreamCallback<NoteAO, Integer>() {
      @Override
      public void onRowRead(NoteAO note) {
        if (!unarchivedOnly || !note.getArchived()) consumer.accept(toNote(note));
      }
    });
  }

  @Override
  public void restoreNote(Note note) throws StructureException {
    // The row ID comes from the note's own id, so a note whose id is the prefix followed by 42 is
    // written back as row 42.
    Integer id = getRowId(note.getId());
    if (id == null) throw StructureErrors.INVALID_PARAMETER.withMessage("bad note id " + note.getId());
    // The row with that ID is deleted so the new row can take the same ID; between the two calls
    // the note does not exist.
    myAO.delete(NoteAO.class, id);
    myAO.createWithID(NoteAO.class, id, new DBParam(NoteAO.NAME, note.getName()),
      new DBParam(NoteAO.PERMISSION_SCHEME, note.getPermissionSchemeSpec()), new DBParam(NoteAO.CREATED, note.getCreated()),
      new DBParam(NoteAO.ARCHIVED, note.isArchived()));
  }

  @Nullable
  private NoteAO getEditable(@NotNull String noteId) {
    Integer id = getRowId(noteId);
    NoteAO note = id == null ? null : myAO.get(NoteAO.class, id);
    return note == null || note.getArchived() || !myPermissionSchemeManager.hasEditPermission(note.getPermissionScheme()) ? null : note;
  }

  @Nullable
  private static Integer getRowId(@NotNull String noteId) {
    // An id without the stored note form gives null. So does a rest that is not an int, including
    // one too large for int: the prefix plus "12" gives 12, while the prefix plus "x" gives null.
    if (!Notes.isStoredNoteId(noteId)) return null;
    try {
      return Integer.valueOf(noteId.substring(Notes.NOTE_ID_PREFIX.length()));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static Note toNote(NoteAO note) {
    return new Note(Notes.NOTE_ID_PREFIX + note.getID(), note.getName(), note.getPermissionScheme(), note.getCreated(), note.getArchived());
  }
}
