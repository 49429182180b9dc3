/*
 * Immutable value for one ChangeItem row: the changed field's name, the old and new raw values
 * with their display strings, and the id of the change group that owns it.
 */
package com.almworks.jira.structure.extension.item.history;

import org.ofbiz.core.entity.GenericValue;

public class ChangeHistoryItem {
  private final long myId;
  private final String myField;
  private final String myFrom;
  private final String myFromText;
  private final String myTo;
  private final String myToText;
  private final long myGroup;

  /**
   * This maps the columns oldvalue/oldstring to from/fromText and newvalue/newstring to to/toText.
   * Because id and group are unboxed into long, a null in either column throws
   * NullPointerException.
   */
  public ChangeHistoryItem(GenericValue gv) {
    this(gv.getLong("id"), gv.getString("field"), gv.getString("oldvalue"), gv.getString("oldstring"),
        gv.getString("newvalue"), gv.getString("newstring"), gv.getLong("group"));
  }

  public ChangeHistoryItem(long id, String field, String from, String fromText, String to, String toText, long group) {
    myId = id;
    myField = field;
    myFrom = from;
    myFromText = fromText;
    myTo = to;
    myToText = toText;
    myGroup = group;
  }

  public long getId() {
    return myId;
  }

  public String getField() {
    return myField;
  }

  public String getFrom() {
    return myFrom;
  }

  public String getFromText() {
    return myFromText;
  }

  public String getTo() {
    return myTo;
  }

  public String getToText() {
    return myToText;
  }

  public long getGroup() {
    return myGroup;
  }
}
