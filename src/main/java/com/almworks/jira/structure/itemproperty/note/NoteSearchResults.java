/*
 * Carries the outcome of a note search: the groups in display order, each a title with its notes,
 * and whether matches were cut by the limit. The lists are kept as passed in.
 */
package com.almworks.jira.structure.itemproperty.note;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Notes found by name, in titled groups.
 */
public class NoteSearchResults {
  private final List<NoteSearchGroup> myGroups;
  private final boolean myLimitExceeded;

  public NoteSearchResults(@NotNull List<NoteSearchGroup> groups, boolean limitExceeded) {
    myGroups = groups;
    myLimitExceeded = limitExceeded;
  }

  @NotNull
  public List<NoteSearchGroup> getGroups() {
    return myGroups;
  }

  /**
   * @return true if more notes matched than were returned
   */
  public boolean isLimitExceeded() {
    return myLimitExceeded;
  }

  /**
   * One titled group; NoteSearcher gives it a title in the user's locale and its own copy of the
   * taken notes, and never adds an empty group.
   */
  public static class NoteSearchGroup {
    private final String myTitle;
    private final List<Note> myNotes;

    public NoteSearchGroup(@NotNull String title, @NotNull List<Note> notes) {
      myTitle = title;
      myNotes = notes;
    }

    @NotNull
    public String getTitle() {
      return myTitle;
    }

    @NotNull
    public List<Note> getNotes() {
      return myNotes;
    }
  }
}
