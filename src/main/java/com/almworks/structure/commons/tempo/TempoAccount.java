/*
 * Immutable value of a Tempo account, with a status enum whose constants carry i18n keys for
 * display. Equality and hashing use only the numeric ID, while sort order comes from the name and
 * then the key.
 */
package com.almworks.structure.commons.tempo;

import org.jetbrains.annotations.NotNull;

/**
 * An account of the Tempo Accounts app. {@link #NULL} stands for "no account".
 */
public class TempoAccount implements Comparable<TempoAccount> {
  /**
   * Shared sentinel with ID 0 and empty key and name; test for it with isNull.
   */
  public static final TempoAccount NULL = new TempoAccount(0, "", "", Status.OPEN);

  public enum Status {
    OPEN("s.tempo.account.status.open"),
    CLOSED("s.tempo.account.status.closed"),
    ARCHIVED("s.tempo.account.status.archived");

    private final String myI18nKey;

    Status(String i18nKey) {
      myI18nKey = i18nKey;
    }

    public String getI18nKey() {
      return myI18nKey;
    }
  }

  private final int myId;
  private final String myKey;
  private final String myName;
  private final Status myStatus;

  public TempoAccount(int id, @NotNull String key, @NotNull String name, @NotNull Status status) {
    myId = id;
    myKey = key;
    myName = name;
    myStatus = status;
  }

  public int getId() {
    return myId;
  }

  @NotNull
  public String getKey() {
    return myKey;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public Status getStatus() {
    return myStatus;
  }

  /**
   * Identity check: an account built elsewhere with ID 0 equals NULL but isn't NULL here.
   */
  public boolean isNull() {
    return this == NULL;
  }

  public boolean isOpen() {
    return myStatus == Status.OPEN;
  }

  public boolean isClosed() {
    return myStatus == Status.CLOSED;
  }

  public boolean isArchived() {
    return myStatus == Status.ARCHIVED;
  }

  /**
   * Orders accounts by name, then by key.
   */
  @Override
  public int compareTo(@NotNull TempoAccount o) {
    // Names are compared ignoring case, so "alpha" sorts before "Beta"; equal names fall back to a
    // case-sensitive key comparison.
    int c = String.CASE_INSENSITIVE_ORDER.compare(myName, o.myName);
    return c != 0 ? c : myKey.compareTo(o.myKey);
  }

  @Override
  public boolean equals(Object o) {
    // Only the ID counts, so two accounts with one ID are equal even if their names differ and
    // compareTo doesn't return 0.
    return o instanceof TempoAccount && ((TempoAccount) o).myId == myId;
  }

  @Override
  public int hashCode() {
    return myId;
  }

  @Override
  public String toString() {
    return myKey + " " + myName;
  }
}
