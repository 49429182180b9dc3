/*
 * Streams every unarchived note once. It keeps the notes whose lowercased name contains the
 * trimmed, lowercased text and whose permission scheme the current user may view. It splits them
 * by whether the scheme is the given structure's own scheme. The structure group draws on the
 * limit first and the other group gets what remains. Each group is sorted by name, ignoring case,
 * and is omitted when it has no notes.
 */
package com.almworks.jira.structure.itemproperty.note;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.permissionscheme.PermissionSchemeManager;
import com.almworks.jira.structure.permissionscheme.StructureBasedPermissionScheme;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the unarchived notes the current user may see whose names contain the text, ignoring case.
 * The notes of the given structure come first, in their own group; the result holds at most the
 * limit of notes.
 */
public class NoteSearcher {
  /**
   * Used when the limit is null, zero or negative.
   */
  private static final int DEFAULT_LIMIT = 50;

  private final StoredNoteManager myNoteManager;
  private final PermissionSchemeManager myPermissionSchemeManager;

  public NoteSearcher(StoredNoteManager noteManager, PermissionSchemeManager permissionSchemeManager) {
    myNoteManager = noteManager;
    myPermissionSchemeManager = permissionSchemeManager;
  }

  @NotNull
  public NoteSearchResults search(@Nullable String name, long structureId, @Nullable Integer limit) {
    // A null or blank name becomes the empty string, which every name contains, so all visible
    // unarchived notes match.
    String text = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    String structureScheme = StructureBasedPermissionScheme.encodeScheme(structureId);
    List<Note> structureNotes = new ArrayList<>();
    List<Note> otherNotes = new ArrayList<>();
    myNoteManager.streamUnarchivedNotes(note -> {
      // View permission is checked here because streaming applies none.
      if (note.getName().toLowerCase(Locale.ROOT).contains(text) && myPermissionSchemeManager.hasViewPermission(note.getPermissionSchemeSpec())) {
        (structureScheme.equals(note.getPermissionSchemeSpec()) ? structureNotes : otherNotes).add(note);
      }
    });
    int left = limit == null || limit <= 0 ? DEFAULT_LIMIT : limit;
    // Example: with 30 structure notes, 40 others and limit 50, exceeded is true; the structure
    // group takes all 30, leaving 20 for the other group.
    boolean exceeded = structureNotes.size() + otherNotes.size() > left;
    List<NoteSearchResults.NoteSearchGroup> groups = new ArrayList<>();
    left = addGroup(groups, "s.w.notes.search.group.structure", structureNotes, left);
    addGroup(groups, "s.w.notes.search.group.other", otherNotes, left);
    return new NoteSearchResults(groups, exceeded);
  }

  private static int addGroup(List<NoteSearchResults.NoteSearchGroup> groups, String titleKey, List<Note> notes, int left) {
    // The list is sorted in place before the cut, so the alphabetically first names are the ones
    // kept.
    notes.sort(Comparator.comparing(Note::getName, String.CASE_INSENSITIVE_ORDER));
    // When left is 0 the view is empty, so no group is added for this list.
    List<Note> taken = notes.subList(0, Math.min(left, notes.size()));
    if (!taken.isEmpty()) {
      groups.add(new NoteSearchResults.NoteSearchGroup(StructureUtil.getTextInCurrentUserLocale(titleKey), new ArrayList<>(taken)));
    }
    // Never negative, because taken holds at most left notes.
    return left - taken.size();
  }
}
