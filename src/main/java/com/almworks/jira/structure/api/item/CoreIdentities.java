/*
 * Builds ItemIdentity values for the core item types and tests the type of an identity. Each
 * factory pairs one CoreItemTypes key with an id. Projects, versions, folders, worklogs and other
 * stored entities get long ids, while users, groups, statuses, priorities, resolutions, issue
 * types and labels get string ids. The overloads that take host objects read the object's id, key,
 * name or label text and delegate to the id-based factory, so both routes give equal identities.
 * All type checks go through isType, which compares the type key exactly and returns false for
 * null.
 */
package com.almworks.jira.structure.api.item;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.almworks.jira.structure.api.item.CoreItemTypes.*;

/**
 * Factories and type checks for the identities of the core item types.
 */
public class CoreIdentities {
  /** Placeholder for an issue that is yet to be created. */
  public static final ItemIdentity NEW_ISSUE = ItemIdentity.longId(ISSUE, -1);
  /**
   * Uses the same -1 convention as NEW_ISSUE, for folders; folder(-1) gives an equal identity
   * because LongIdentity equality compares only type and id.
   */
  public static final ItemIdentity NEW_FOLDER = ItemIdentity.longId(FOLDER, -1);
  /**
   * Effector counterpart of NEW_FOLDER, with the same -1 id.
   */
  public static final ItemIdentity NEW_EFFECTOR = ItemIdentity.longId(EFFECTOR, -1);
  /** Stands in for an item that could not be resolved, e.g. on restore. */
  public static final ItemIdentity MISSING_ITEM = ItemIdentity.longId(MISSING, 0);

  /**
   * The long-id factories do not check the id, so 0 or negative values give identities like any
   * other; issue(-1) equals NEW_ISSUE.
   */
  @NotNull
  public static ItemIdentity issue(long id) {
    return ItemIdentity.longId(ISSUE, id);
  }

  @NotNull
  public static ItemIdentity project(long id) {
    return ItemIdentity.longId(PROJECT, id);
  }

  @NotNull
  public static ItemIdentity component(long id) {
    return ItemIdentity.longId(PROJECT_COMPONENT, id);
  }

  @NotNull
  public static ItemIdentity projectCategory(long id) {
    return ItemIdentity.longId(PROJECT_CATEGORY, id);
  }

  @NotNull
  public static ItemIdentity version(long id) {
    return ItemIdentity.longId(VERSION, id);
  }

  @NotNull
  public static ItemIdentity structure(long id) {
    return ItemIdentity.longId(STRUCTURE, id);
  }

  @NotNull
  public static ItemIdentity folder(long id) {
    return ItemIdentity.longId(FOLDER, id);
  }

  @NotNull
  public static ItemIdentity generator(long id) {
    return ItemIdentity.longId(GENERATOR, id);
  }

  @NotNull
  public static ItemIdentity effector(long id) {
    return ItemIdentity.longId(EFFECTOR, id);
  }

  @NotNull
  public static ItemIdentity sprint(long id) {
    return ItemIdentity.longId(SPRINT, id);
  }

  @NotNull
  public static ItemIdentity tempoAccount(long id) {
    return ItemIdentity.longId(TEMPO_ACCOUNT, id);
  }

  @NotNull
  public static ItemIdentity planningTask(long id) {
    return ItemIdentity.longId(PLANNING_TASK, id);
  }

  @NotNull
  public static ItemIdentity worklog(long id) {
    return ItemIdentity.longId(WORKLOG, id);
  }

  @NotNull
  public static ItemIdentity issueLink(long id) {
    return ItemIdentity.longId(ISSUE_LINK, id);
  }

  @NotNull
  public static ItemIdentity changeHistoryGroup(long id) {
    return ItemIdentity.longId(CHANGE_HISTORY_GROUP, id);
  }

  @NotNull
  public static ItemIdentity changeHistoryItem(long id) {
    return ItemIdentity.longId(CHANGE_HISTORY_ITEM, id);
  }

  @NotNull
  public static ItemIdentity memoChangeHistoryGroup(long id) {
    return ItemIdentity.longId(MEMO_CHANGE_HISTORY_GROUP, id);
  }

  @NotNull
  public static ItemIdentity sdRequestType(long id) {
    return ItemIdentity.longId(SD_REQUEST_TYPE, id);
  }

  @NotNull
  public static ItemIdentity option(long id) {
    // Custom-field options use the CF_OPTION type key; the Option overload further down takes
    // getOptionId.
    return ItemIdentity.longId(CF_OPTION, id);
  }

  /**
   * The string-id factories keep the id exactly as given, so ids that differ in case or whitespace
   * give distinct identities.
   */
  @NotNull
  public static ItemIdentity user(@NotNull String id) {
    return ItemIdentity.stringId(USER, id);
  }

  @NotNull
  public static ItemIdentity group(@NotNull String id) {
    return ItemIdentity.stringId(GROUP, id);
  }

  @NotNull
  public static ItemIdentity status(@NotNull String id) {
    return ItemIdentity.stringId(STATUS, id);
  }

  @NotNull
  public static ItemIdentity priority(@NotNull String id) {
    return ItemIdentity.stringId(PRIORITY, id);
  }

  @NotNull
  public static ItemIdentity resolution(@NotNull String id) {
    return ItemIdentity.stringId(RESOLUTION, id);
  }

  @NotNull
  public static ItemIdentity issueType(@NotNull String id) {
    return ItemIdentity.stringId(ISSUETYPE, id);
  }

  @NotNull
  public static ItemIdentity label(@NotNull String id) {
    return ItemIdentity.stringId(LABEL, id);
  }

  /**
   * A folder named by the i18n text with the key, not stored anywhere.
   */
  @NotNull
  public static ItemIdentity i18nFolder(@NotNull String i18nKey) {
    // Shares the FOLDER type with folder(long) but uses a string id, so isFolder is true for both.
    // Here getLongId returns 0, so code that reads a folder's long id must check isLongId first.
    return ItemIdentity.stringId(FOLDER, i18nKey);
  }

  @NotNull
  public static ItemIdentity issue(@NotNull Issue issue) {
    // Delegates to issue(long), so an identity built from an Issue equals one built from the same
    // raw id.
    return issue(issue.getId());
  }

  @NotNull
  public static ItemIdentity project(@NotNull Project project) {
    return project(project.getId());
  }

  @NotNull
  public static ItemIdentity component(@NotNull ProjectComponent component) {
    return component(component.getId());
  }

  @NotNull
  public static ItemIdentity projectCategory(@NotNull ProjectCategory category) {
    return projectCategory(category.getId());
  }

  @NotNull
  public static ItemIdentity version(@NotNull Version version) {
    return version(version.getId());
  }

  @NotNull
  public static ItemIdentity worklog(@NotNull Worklog worklog) {
    return worklog(worklog.getId());
  }

  @NotNull
  public static ItemIdentity changeHistoryGroup(@NotNull ChangeHistory changeHistory) {
    return changeHistoryGroup(changeHistory.getId());
  }

  @NotNull
  public static ItemIdentity option(@NotNull Option option) {
    return option(option.getOptionId());
  }

  @NotNull
  public static ItemIdentity user(@NotNull ApplicationUser user) {
    // Users are identified by their key, so user("k") equals user(u) only when u.getKey() returns
    // "k".
    return user(user.getKey());
  }

  @NotNull
  public static ItemIdentity group(@NotNull Group group) {
    // Groups are identified by name, the same string that group(String) expects.
    return group(group.getName());
  }

  @NotNull
  public static ItemIdentity status(@NotNull Status status) {
    // The host gives statuses, priorities, resolutions and issue types string ids, so these
    // overloads go through the string-id factories.
    return status(status.getId());
  }

  @NotNull
  public static ItemIdentity priority(@NotNull Priority priority) {
    return priority(priority.getId());
  }

  @NotNull
  public static ItemIdentity resolution(@NotNull Resolution resolution) {
    return resolution(resolution.getId());
  }

  @NotNull
  public static ItemIdentity issueType(@NotNull IssueType issueType) {
    return issueType(issueType.getId());
  }

  @NotNull
  public static ItemIdentity label(@NotNull Label label) {
    // The label text is the id, so two Label objects with the same text give equal identities.
    return label(label.getLabel());
  }

  /**
   * Like every check below, this is false for null, so a possibly absent identity needs no null
   * check first.
   */
  public static boolean isIssue(@Nullable ItemIdentity itemId) {
    return isType(itemId, ISSUE);
  }

  public static boolean isVersion(@Nullable ItemIdentity itemId) {
    return isType(itemId, VERSION);
  }

  public static boolean isFolder(@Nullable ItemIdentity itemId) {
    return isType(itemId, FOLDER);
  }

  public static boolean isGenerator(@Nullable ItemIdentity itemId) {
    return isType(itemId, GENERATOR);
  }

  public static boolean isEffector(@Nullable ItemIdentity itemId) {
    return isType(itemId, EFFECTOR);
  }

  public static boolean isLoopMarker(@Nullable ItemIdentity itemId) {
    return isType(itemId, LOOP_MARKER);
  }

  public static boolean isTempoAccount(@Nullable ItemIdentity itemId) {
    return isType(itemId, TEMPO_ACCOUNT);
  }

  public static boolean isMemo(@Nullable ItemIdentity itemId) {
    return isType(itemId, MEMO);
  }

  public static boolean isPlanningTask(@Nullable ItemIdentity itemId) {
    return isType(itemId, PLANNING_TASK);
  }

  public static boolean isWorklog(@Nullable ItemIdentity itemId) {
    return isType(itemId, WORKLOG);
  }

  public static boolean isComment(@Nullable ItemIdentity itemId) {
    return isType(itemId, COMMENT);
  }

  public static boolean isAttachment(@Nullable ItemIdentity itemId) {
    return isType(itemId, ATTACHMENT);
  }

  public static boolean isChangeHistoryGroup(@Nullable ItemIdentity itemId) {
    return isType(itemId, CHANGE_HISTORY_GROUP);
  }

  public static boolean isChangeHistoryItem(@Nullable ItemIdentity itemId) {
    return isType(itemId, CHANGE_HISTORY_ITEM);
  }

  public static boolean isMemoChangeHistoryGroup(@Nullable ItemIdentity itemId) {
    return isType(itemId, MEMO_CHANGE_HISTORY_GROUP);
  }

  public static boolean isOption(@Nullable ItemIdentity itemId) {
    return isType(itemId, CF_OPTION);
  }

  public static boolean isStatus(@Nullable ItemIdentity itemId) {
    return isType(itemId, STATUS);
  }

  public static boolean isPriority(@Nullable ItemIdentity itemId) {
    return isType(itemId, PRIORITY);
  }

  public static boolean isResolution(@Nullable ItemIdentity itemId) {
    return isType(itemId, RESOLUTION);
  }

  public static boolean isIssueType(@Nullable ItemIdentity itemId) {
    return isType(itemId, ISSUETYPE);
  }

  public static boolean isLabel(@Nullable ItemIdentity itemId) {
    return isType(itemId, LABEL);
  }

  public static boolean isVersionName(@Nullable ItemIdentity itemId) {
    // VERSION_NAME is a separate type key from VERSION, so isVersion is false for version-name
    // identities, and the reverse holds too.
    return isType(itemId, VERSION_NAME);
  }

  /** Generators and effectors are the automation items. */
  public static boolean isAutomation(@Nullable ItemIdentity itemId) {
    return isGenerator(itemId) || isEffector(itemId);
  }

  private static boolean isType(@Nullable ItemIdentity itemId, String type) {
    // Calling equals on the known non-null key avoids a null dereference; the match is exact, so a
    // key that differs in prefix or case does not match.
    return itemId != null && type.equals(itemId.getItemType());
  }
}
