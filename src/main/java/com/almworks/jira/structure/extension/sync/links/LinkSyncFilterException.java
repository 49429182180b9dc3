/*
 * Builds the INVALID_PARAMETER error for a parent or child query of the links synchronizer,
 * through three static factories. Each factory's message starts with the side that failed.
 */
package com.almworks.jira.structure.extension.sync.links;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.util.ErrorCollection;

/**
 * The parent or child query of the links synchronizer cannot be used.
 */
class LinkSyncFilterException extends StructureException {
  private LinkSyncFilterException(String message) {
    super(StructureErrors.INVALID_PARAMETER, message);
  }

  static LinkSyncFilterException savedFilterErrors(ErrorCollection errors, long filterId, boolean child) {
    // Puts both the general messages and the per-field errors of the collection into the message.
    return new LinkSyncFilterException(which(child) + " saved filter " + filterId + " cannot be read: " + errors.getErrorMessages() + " " + errors.getErrors());
  }

  static LinkSyncFilterException noSavedFilter(long filterId, boolean child) {
    return new LinkSyncFilterException(which(child) + " saved filter " + filterId + " does not exist");
  }

  static LinkSyncFilterException jqlError(JqlParseErrorMessage message, boolean child) {
    // The parse error's key and arguments are printed as they are, not translated.
    return new LinkSyncFilterException(which(child) + " query cannot be parsed: " + message.getKey() + " " + message.getArguments());
  }

  /**
   * true gives "child" and false "parent", e.g. noSavedFilter(7, true) reads "child saved filter 7
   * does not exist".
   */
  private static String which(boolean child) {
    return child ? "child" : "parent";
  }
}
