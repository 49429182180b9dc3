/*
 * Defines the type keys of the core item types as string constants, each a shared prefix followed
 * by a short name. It also strips that prefix to make output shorter. CoreIdentities builds and
 * checks identities with these keys, and ItemIdentity.toSimplifiedString passes its string form
 * through simplifyType for logging.
 */
package com.almworks.jira.structure.api.item;

import org.jetbrains.annotations.NotNull;

/**
 * Keys of the item types that the plug-in itself provides.
 */
public class CoreItemTypes {
  /**
   * Every key below starts with this prefix, which is what simplifyType removes; it contains no
   * '/', which the ItemIdentity constructor would reject in a type key.
   */
  private static final String PREFIX = "com.almworks.jira.structure:type-";

  public static final String ISSUE = PREFIX + "issue";
  public static final String PROJECT = PREFIX + "project";
  public static final String PROJECT_COMPONENT = PREFIX + "project-component";
  public static final String PROJECT_CATEGORY = PREFIX + "project-category";
  public static final String VERSION = PREFIX + "version";
  public static final String VERSION_NAME = PREFIX + "version-name";
  public static final String USER = PREFIX + "user";
  public static final String GROUP = PREFIX + "group";
  public static final String STATUS = PREFIX + "status";
  public static final String PRIORITY = PREFIX + "priority";
  public static final String RESOLUTION = PREFIX + "resolution";
  public static final String ISSUETYPE = PREFIX + "issuetype";
  public static final String LABEL = PREFIX + "label";
  public static final String CF_OPTION = PREFIX + "cf-option";
  public static final String STRUCTURE = PREFIX + "structure";
  public static final String FOLDER = PREFIX + "folder";
  public static final String GENERATOR = PREFIX + "generator";
  public static final String EFFECTOR = PREFIX + "effector";
  public static final String LOOP_MARKER = PREFIX + "loop-marker";
  public static final String SPRINT = PREFIX + "sprint";
  public static final String TEMPO_ACCOUNT = PREFIX + "tempo-account";
  public static final String MEMO = PREFIX + "memo";
  public static final String PLANNING_TASK = PREFIX + "planning-task";
  public static final String WORKLOG = PREFIX + "worklog";
  public static final String COMMENT = PREFIX + "comment";
  public static final String ATTACHMENT = PREFIX + "attachment";
  public static final String ISSUE_LINK = PREFIX + "issue-link";
  public static final String CHANGE_HISTORY_GROUP = PREFIX + "change-history-group";
  public static final String CHANGE_HISTORY_ITEM = PREFIX + "change-history-item";
  public static final String MEMO_CHANGE_HISTORY_GROUP = PREFIX + "memo-change-history-group";
  public static final String SD_REQUEST_TYPE = PREFIX + "sd-request-type";
  /**
   * Type key of CoreIdentities.MISSING_ITEM, whose long id is 0.
   */
  public static final String MISSING = PREFIX + "missing";

  /**
   * Drops the common prefix of the core type keys from a type key or an identity string.
   */
  @NotNull
  public static String simplifyType(@NotNull String s) {
    // Only a leading prefix is removed, so the id part survives:
    // "com.almworks.jira.structure:type-issue/10" becomes "issue/10", and a string without the
    // prefix comes back unchanged.
    return s.startsWith(PREFIX) ? s.substring(PREFIX.length()) : s;
  }
}
