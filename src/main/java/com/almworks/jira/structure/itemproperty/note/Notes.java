package com.almworks.jira.structure.itemproperty.note;

import com.atlassian.jira.util.I18nHelper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public final class Notes {
  public static final String NOTE_ID_PREFIX = "dc_note_";
  public static final String DEFAULT_NOTE_PROPERTY = "notes";
  public static final String NOTE_COLUMN_KEY = "notes";
  public static final String NOTE_COLUMN_PARAM = "note";

  /**
   * Indicates whether the property name is a note property.
   * 'notes' is the default note property, notes with names beginning with 'dc_note_' are stored notes
   */
  public static boolean isNoteProperty(@NotNull String propertyName) {
    return propertyName.equals(DEFAULT_NOTE_PROPERTY) || propertyName.startsWith(NOTE_ID_PREFIX);
  }

  /**
   * Stricter than isNoteProperty. The default "notes" id is not a stored note id, and blank ids
   * return false.
   */
  public static boolean isStoredNoteId(@NotNull String noteId) {
    return StringUtils.isNotBlank(noteId) && noteId.startsWith(NOTE_ID_PREFIX);
  }

  /**
   * The default note has id "notes" and creation time 0, and it is not archived. Only its name is
   * localized.
   */
  public static Note getDefaultNote(I18nHelper i18nHelper) {
    return new Note(DEFAULT_NOTE_PROPERTY, i18nHelper.getText("s.w.notes.note.default"), "defaultNote", 0L);
  }
}
