/*
 * Represents who a permission applies to as four mutable subclasses of an abstract clonable base,
 * read and written by Jackson with a "type" property naming the subclass. Code that handles each
 * kind calls visit with a Visitor, and each subclass calls back the one Visitor method for its own
 * kind, passing the carry value and returning that method's result. Each subclass defines value
 * equality over its fields and clone copies those fields; the static clone also accepts null.
 */
package com.almworks.jira.structure.api.permissions;

import com.atlassian.jira.user.ApplicationUser;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * Who a permission rule or an owner stands for: anyone, a user, a group or the members of a
 * project role.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
  // These names go into the type property, so renaming one means JSON written under the old name
  // no longer maps to its subclass.
  @JsonSubTypes.Type(value = PermissionSubject.Anyone.class, name = "anyone"),
  @JsonSubTypes.Type(value = PermissionSubject.JiraUser.class, name = "user"),
  @JsonSubTypes.Type(value = PermissionSubject.JiraGroup.class, name = "group"),
  @JsonSubTypes.Type(value = PermissionSubject.ProjectRole.class, name = "role")})
public abstract class PermissionSubject implements Cloneable {
  // carry is handed unchanged to the visitor method, and visit returns that method's result, so a
  // caller can pass a running value through several visits.
  public abstract <T> T visit(Visitor<T> visitor, T carry);

  /** @return a copy of this subject */
  @Override
  public abstract PermissionSubject clone();

  // Null-tolerant form of clone for fields, such as a rule's subject, that may be unset; the
  // Contract lets static analysis know a non-null input yields a non-null copy.
  @Contract("null -> null; !null -> !null")
  public static PermissionSubject clone(@Nullable PermissionSubject subject) {
    return subject == null ? null : subject.clone();
  }

  public interface Visitor<T> {
    T onAnyone(Anyone anyone, T carry);
    T onUser(JiraUser user, T carry);
    T onGroup(JiraGroup group, T carry);
    T onProjectRole(ProjectRole projectRole, T carry);
  }

  public static class Anyone extends PermissionSubject {
    public <T> T visit(Visitor<T> visitor, T carry) {
      return visitor.onAnyone(this, carry);
    }

    public Anyone clone() {
      return new Anyone();
    }

    public boolean equals(Object o) {
      return o instanceof Anyone;
    }

    /**
     * A constant hash matches equals, under which every Anyone equals every other.
     */
    public int hashCode() {
      return 1;
    }

    public String toString() {
      return "anyone";
    }
  }

  public static class JiraUser extends PermissionSubject {
    private String myUserKey;

    public JiraUser() {
    }

    public JiraUser(String userKey) {
      myUserKey = userKey;
    }

    /**
     * Keeps only the user's key, so two subjects made from the same user compare equal.
     */
    public JiraUser(@NotNull ApplicationUser user) {
      this(user.getKey());
    }

    public String getUserKey() {
      return myUserKey;
    }

    public void setUserKey(String userKey) {
      myUserKey = userKey;
    }

    public <T> T visit(Visitor<T> visitor, T carry) {
      return visitor.onUser(this, carry);
    }

    public JiraUser clone() {
      return new JiraUser(myUserKey);
    }

    public boolean equals(Object o) {
      return o instanceof JiraUser && Objects.equals(myUserKey, ((JiraUser) o).myUserKey);
    }

    public int hashCode() {
      return Objects.hashCode(myUserKey);
    }

    public String toString() {
      // A subject made with the no-argument constructor and no setter call prints user:null.
      return "user:" + myUserKey;
    }
  }

  public static class JiraGroup extends PermissionSubject {
    private String myGroupName;

    public JiraGroup() {
    }

    public JiraGroup(String groupName) {
      myGroupName = groupName;
    }

    public String getGroupName() {
      return myGroupName;
    }

    public void setGroupName(String groupName) {
      myGroupName = groupName;
    }

    public <T> T visit(Visitor<T> visitor, T carry) {
      return visitor.onGroup(this, carry);
    }

    public JiraGroup clone() {
      return new JiraGroup(myGroupName);
    }

    public boolean equals(Object o) {
      return o instanceof JiraGroup && Objects.equals(myGroupName, ((JiraGroup) o).myGroupName);
    }

    public int hashCode() {
      return Objects.hashCode(myGroupName);
    }

    public String toString() {
      return "group:" + myGroupName;
    }
  }

  /** Members of a role in a project; project id 0 stands for any project. */
  public static class ProjectRole extends PermissionSubject {
    private long myProjectId;
    private long myRoleId;

    /**
     * Leaves both ids at 0 until the setters fill them.
     */
    public ProjectRole() {
    }

    public ProjectRole(long projectId, long roleId) {
      myProjectId = projectId;
      myRoleId = roleId;
    }

    public long getProjectId() {
      return myProjectId;
    }

    public void setProjectId(long projectId) {
      myProjectId = projectId;
    }

    public long getRoleId() {
      return myRoleId;
    }

    public void setRoleId(long roleId) {
      myRoleId = roleId;
    }

    public <T> T visit(Visitor<T> visitor, T carry) {
      return visitor.onProjectRole(this, carry);
    }

    public ProjectRole clone() {
      return new ProjectRole(myProjectId, myRoleId);
    }

    public boolean equals(Object o) {
      return o instanceof ProjectRole && myProjectId == ((ProjectRole) o).myProjectId && myRoleId == ((ProjectRole) o).myRoleId;
    }

    public int hashCode() {
      return Objects.hash(myProjectId, myRoleId);
    }

    public String toString() {
      // For example, project 10100 with role 10002 prints role:10100:10002.
      return "role:" + myProjectId + ":" + myRoleId;
    }
  }
}
