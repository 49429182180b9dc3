/*
 * Declares constant specs for attributes of issues and other items. Each pairs an id with a
 * format. Since AttributeSpec equality is by id, format and params, a spec built elsewhere with
 * the same parts equals these constants. Text, boolean and number attributes use the generic
 * ValueFormat constants. Project, type, status, priority and user attributes use the nested Format
 * constants, whose value classes are Jira API types.
 */
package com.almworks.jira.structure.api.attribute;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

/**
 * The attributes that the product itself serves for issues and other items.
 */
public class CoreAttributeSpecs {
  public static final AttributeSpec<String> ID = new AttributeSpec<>("id", ValueFormat.TEXT);
  public static final AttributeSpec<String> KEY = new AttributeSpec<>("key", ValueFormat.TEXT);
  public static final AttributeSpec<String> SUMMARY = new AttributeSpec<>("summary", ValueFormat.TEXT);
  public static final AttributeSpec<String> DESCRIPTION = new AttributeSpec<>("description", ValueFormat.TEXT);
  /** Text that names the item of a row, whatever its type. */
  public static final AttributeSpec<String> DISPLAYABLE_TEXT = new AttributeSpec<>("displayable", ValueFormat.TEXT);
  public static final AttributeSpec<String> ICON = new AttributeSpec<>("icon", ValueFormat.HTML);
  /**
   * Reuses the shared constant, so one definition of the url spec serves both classes.
   */
  public static final AttributeSpec<String> URL = SharedAttributeSpecs.URL;
  /** The item object itself, as its item type resolves it. */
  public static final AttributeSpec<Object> ITEM = new AttributeSpec<>("item", ValueFormat.ANY);
  public static final AttributeSpec<Boolean> EDITABLE = new AttributeSpec<>("editable", ValueFormat.BOOLEAN);
  public static final AttributeSpec<Boolean> DONE = new AttributeSpec<>("done", ValueFormat.BOOLEAN);

  /**
   * The project as a Project object; as(ValueFormat.TEXT) gives the same attribute in text, which
   * still differs from projectId by id.
   */
  public static final AttributeSpec<Project> PROJECT = new AttributeSpec<>("project", Format.PROJECT);
  public static final AttributeSpec<IssueType> ISSUETYPE = new AttributeSpec<>("issuetype", Format.ISSUETYPE);
  public static final AttributeSpec<Status> STATUS = new AttributeSpec<>("status", Format.STATUS);
  public static final AttributeSpec<Priority> PRIORITY = new AttributeSpec<>("priority", Format.PRIORITY);
  /**
   * Assignee, reporter and creator share the USER format, so these three specs differ only in id.
   */
  public static final AttributeSpec<ApplicationUser> ASSIGNEE = new AttributeSpec<>("assignee", Format.USER);
  public static final AttributeSpec<ApplicationUser> REPORTER = new AttributeSpec<>("reporter", Format.USER);
  public static final AttributeSpec<ApplicationUser> CREATOR = new AttributeSpec<>("creator", Format.USER);
  /**
   * Values are typed as Number, so a reader cannot rely on a narrower class such as Integer or
   * Long.
   */
  public static final AttributeSpec<Number> VOTES = new AttributeSpec<>("votes", ValueFormat.NUMBER);
  public static final AttributeSpec<Number> WATCHES = new AttributeSpec<>("watches", ValueFormat.NUMBER);

  /**
   * These hold ids as text, separate from the object attributes above by their own ids.
   */
  public static final AttributeSpec<String> PROJECT_ID = new AttributeSpec<>("projectId", ValueFormat.TEXT);
  public static final AttributeSpec<String> ISSUETYPE_ID = new AttributeSpec<>("issuetypeId", ValueFormat.TEXT);
  public static final AttributeSpec<String> STATUS_ID = new AttributeSpec<>("statusId", ValueFormat.TEXT);

  /**
   * Formats whose values are Jira objects.
   */
  public static class Format {
    /**
     * A format equals another with the same id and value class, so new ValueFormat<>("user",
     * ApplicationUser.class) made elsewhere equals USER.
     */
    public static final ValueFormat<ApplicationUser> USER = new ValueFormat<>("user", ApplicationUser.class);
    public static final ValueFormat<Project> PROJECT = new ValueFormat<>("project", Project.class);
    public static final ValueFormat<IssueType> ISSUETYPE = new ValueFormat<>("issuetype", IssueType.class);
    public static final ValueFormat<Status> STATUS = new ValueFormat<>("status", Status.class);
    public static final ValueFormat<Priority> PRIORITY = new ValueFormat<>("priority", Priority.class);
  }
}
