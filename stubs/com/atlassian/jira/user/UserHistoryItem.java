// Stand-in for the Jira host API: an entry of a user's history (viewed issue, used project...).
package com.atlassian.jira.user;

public class UserHistoryItem {
  private final Type myType;
  private final String myEntityId;

  public UserHistoryItem(Type type, String entityId) {
    myType = type;
    myEntityId = entityId;
  }

  public Type getType() {
    return myType;
  }

  /** The id or key of what was used, such as a project id or a user key. */
  public String getEntityId() {
    return myEntityId;
  }

  public static final Type PROJECT = new Type("Project");
  public static final Type ASSIGNEE = new Type("Assignee");
  public static final Type USED_USER = new Type("UsedUser");

  public static final class Type {
    private final String myName;

    private Type(String name) {
      myName = name;
    }

    public String getName() {
      return myName;
    }

    @Override
    public String toString() {
      return myName;
    }
  }
}
