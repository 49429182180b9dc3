/*
 * Holds one sprint's data in immutable fields and hands it out through getters. Identity rests on
 * the id alone: equals and hashCode read only the id. compareTo sorts by sequence, puts sprints
 * with no sequence after all others, and breaks ties by id.
 */
package com.almworks.jira.structure.agile;

import java.time.ZonedDateTime;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A sprint of the agile plug-in, copied out of its own objects. Sprints are equal when their ids
 * are, and ordered by their sequence (sprints without one last), then by id.
 */
public final class Sprint implements com.almworks.jira.structure.api.agile.Sprint, Comparable<Sprint> {
  public enum State {
    FUTURE,
    ACTIVE,
    CLOSED
  }

  private final long mySprintId;
  @NotNull private final String myName;
  @NotNull private final State myState;
  private final long myRapidViewId;
  @Nullable private final String myGoal;
  /**
   * Null when the sprint has no sequence; compareTo then puts it after every sprint that has one.
   */
  @Nullable private final Long mySequence;
  @Nullable private final ZonedDateTime myStartDateTime;
  @Nullable private final ZonedDateTime myEndDateTime;
  @Nullable private final ZonedDateTime myCompleteDateTime;

  public Sprint(long sprintId, @NotNull String name, @NotNull State state, long rapidViewId, @Nullable String goal,
    @Nullable Long sequence, @Nullable ZonedDateTime startDateTime, @Nullable ZonedDateTime endDateTime,
    @Nullable ZonedDateTime completeDateTime)
  {
    mySprintId = sprintId;
    myName = name;
    myState = state;
    myRapidViewId = rapidViewId;
    myGoal = goal;
    mySequence = sequence;
    myStartDateTime = startDateTime;
    myEndDateTime = endDateTime;
    myCompleteDateTime = completeDateTime;
  }

  public long getSprintId() {
    return mySprintId;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public State getState() {
    return myState;
  }

  /**
   * @return id of the board the sprint was created on
   */
  public long getRapidViewId() {
    return myRapidViewId;
  }

  @Nullable
  public String getGoal() {
    return myGoal;
  }

  @Nullable
  public Long getSequence() {
    return mySequence;
  }

  @Nullable
  public ZonedDateTime getStartDateTime() {
    return myStartDateTime;
  }

  @Nullable
  public ZonedDateTime getEndDateTime() {
    return myEndDateTime;
  }

  @Nullable
  public ZonedDateTime getCompleteDateTime() {
    return myCompleteDateTime;
  }

  @Override
  public int compareTo(@NotNull Sprint o) {
    // Nulls-last order on the boxed sequences: sequence 5 against null gives a negative result, so
    // the sprint with a sequence comes first. Two nulls or two equal sequences give 0 and fall
    // through to the id.
    int r = Comparator.nullsLast(Comparator.<Long>naturalOrder()).compare(mySequence, o.mySequence);
    // A tie on sequence is broken by id; ids 3 and 7 give -1.
    return r != 0 ? r : Long.compare(mySprintId, o.mySprintId);
  }

  @Override
  public boolean equals(Object o) {
    // Name, state, board and dates play no part, so two objects with the same id are equal even if
    // everything else differs.
    return o instanceof Sprint && ((Sprint) o).mySprintId == mySprintId;
  }

  @Override
  public int hashCode() {
    // Hashes only the id, to match equals.
    return Long.hashCode(mySprintId);
  }

  @Override
  public String toString() {
    return "Sprint(" + mySprintId + "," + myName + ")";
  }
}
