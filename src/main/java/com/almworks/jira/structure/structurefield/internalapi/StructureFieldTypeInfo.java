/*
 * Names a field type by a string key and carries its Java value type as a type parameter.
 * StructureFieldTypeManager.getFieldType takes an instance and returns a StructureFieldType with
 * the same type argument. The constants cover user, date, duration, text, project, version, issue
 * type, resolution, priority, number, label, component, sprint, group and option types. Only the
 * key decides equality, so instances built separately with the same key are interchangeable as map
 * keys.
 */
package com.almworks.jira.structure.structurefield.internalapi;

import com.almworks.jira.structure.agile.Sprint;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class StructureFieldTypeInfo<T> {
  /**
   * For each concept, a single-value constant and its multi-value twin (such as SINGLE_USER and
   * MULTI_USER) differ in both key and Java type; the multi version holds a List.
   */
  public static final StructureFieldTypeInfo<ApplicationUser> SINGLE_USER = new StructureFieldTypeInfo<>(
    "single-user");
  public static final StructureFieldTypeInfo<LocalDate> DATE = new StructureFieldTypeInfo<>(
    "single-date");
  public static final StructureFieldTypeInfo<Long> DURATION = new StructureFieldTypeInfo<>(
    "single-duration");
  public static final StructureFieldTypeInfo<String> SINGLE_LINE_TEXT = new StructureFieldTypeInfo<>(
    "single-line-text");
  public static final StructureFieldTypeInfo<String> MULTI_LINE_TEXT = new StructureFieldTypeInfo<>(
    "multi-line-text");
  public static final StructureFieldTypeInfo<Project> PROJECT = new StructureFieldTypeInfo<>(
    "single-project");
  public static final StructureFieldTypeInfo<Version> SINGLE_VERSION = new StructureFieldTypeInfo<>(
    "single-version");
  public static final StructureFieldTypeInfo<IssueType> ISSUE_TYPE = new StructureFieldTypeInfo<>(
    "single-issue-type");
  public static final StructureFieldTypeInfo<Resolution> RESOLUTION = new StructureFieldTypeInfo<>(
    "single-resolution");
  public static final StructureFieldTypeInfo<Priority> PRIORITY = new StructureFieldTypeInfo<>(
    "single-priority");
  /**
   * DATE_TIME holds a java.util.Date with a time of day, while DATE holds a LocalDate; their keys
   * also differ.
   */
  public static final StructureFieldTypeInfo<Date> DATE_TIME = new StructureFieldTypeInfo<>(
    "single-date-time");
  public static final StructureFieldTypeInfo<Double> NUMBER = new StructureFieldTypeInfo<>(
    "single-number");
  public static final StructureFieldTypeInfo<List<String>> MULTI_LABEL = new StructureFieldTypeInfo<>(
    "multi-label");
  public static final StructureFieldTypeInfo<List<Version>> MULTI_VERSION = new StructureFieldTypeInfo<>(
    "multi-version");
  public static final StructureFieldTypeInfo<List<ProjectComponent>> MULTI_COMPONENT = new StructureFieldTypeInfo<>(
    "multi-component");
  public static final StructureFieldTypeInfo<Sprint> SINGLE_SPRINT = new StructureFieldTypeInfo<>(
    "single-sprint");
  public static final StructureFieldTypeInfo<List<ApplicationUser>> MULTI_USER = new StructureFieldTypeInfo<>(
    "multi-user");
  public static final StructureFieldTypeInfo<Group> SINGLE_GROUP = new StructureFieldTypeInfo<>("single-group");
  public static final StructureFieldTypeInfo<List<Group>> MULTI_GROUP = new StructureFieldTypeInfo<>("multi-group");
  public static final StructureFieldTypeInfo<Option> SINGLE_OPTION = new StructureFieldTypeInfo<>("single-option");
  public static final StructureFieldTypeInfo<List<Option>> MULTI_OPTION =
    new StructureFieldTypeInfo<>("multi-option");

  /**
   * The key is the only state, and it alone decides equals and hashCode.
   */
  @NotNull
  private final String myKey;

  public StructureFieldTypeInfo(@NotNull String key) {
    myKey = key;
  }

  @NotNull
  public String getKey() {
    return myKey;
  }

  @Override
  public boolean equals(Object o) {
    // A reference to the same object is equal without comparing keys.
    if (this == o)
      return true;
    // The exact-class check means an instance of a subclass never equals a plain
    // StructureFieldTypeInfo, even with the same key.
    if (o == null || getClass() != o.getClass())
      return false;
    StructureFieldTypeInfo<?> that = (StructureFieldTypeInfo<?>) o;
    // The type parameter is ignored, so new StructureFieldTypeInfo<String>("single-number") equals
    // NUMBER although NUMBER is typed Double.
    return myKey.equals(that.myKey);
  }

  @Override
  public int hashCode() {
    // The hash uses the key alone, which keeps it consistent with equals.
    return Objects.hash(myKey);
  }

  @Override
  public String toString() {
    // Shows only the key; for example, NUMBER prints as
    // StructureFieldTypeInfo{myKey='single-number'}.
    return "StructureFieldTypeInfo{" +
      "myKey='" + myKey + '\'' +
      '}';
  }
}
