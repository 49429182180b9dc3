/*
 * Reads, for a batch of issues, the newest comment the given user may see, straight from the
 * Action table rows. Issue ids are split into slices, and the slice size bounds each IN query. All
 * rows are grouped by issue while keeping newest-first order, then each issue's rows are checked
 * with the comment permission manager until one passes. Rows become lightweight IssueComment
 * objects that carry only the selected columns.
 */
package com.almworks.jira.structure.extension.attribute.comment;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.atlassian.jira.entity.Select;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentPermissionManager;
import com.atlassian.jira.ofbiz.DefaultOfBizDelegator;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;

/**
 * A Reader which fetches the last comments, including its visibility check, for a set of issues
 */
public class OfBizCommentReader {
  /**
   * Only sizes the initial row list: 200 issues give a starting capacity of 2000, and more rows
   * simply grow the list.
   */
  private static final int AVERAGE_COMMENTS_PER_ISSUE = 10;


  private final OfBizDelegator myDelegator;
  private final CommentPermissionManager myCommentPermissionManager;
  /**
   * Maximum number of issue ids per query, read from a dark feature with the OfBiz delegator's
   * query batch size as the fallback. For example, 2500 issues with a limit of 1000 run three
   * queries of 1000, 1000 and 500 ids.
   */
  private final int myBatchParamsLimit = DarkFeatures.getInteger("structure.feature.comments.ofbizBatchSize", DefaultOfBizDelegator.getQueryBatchSize());

  static final String ID_FIELD_NAME = "id";
  static final String ISSUE_FIELD_NAME = "issue";
  static final String LEVEL_FIELD_NAME = "level";
  static final String ROLE_LEVEL_FIELD_NAME = "rolelevel";
  static final String BODY_FIELD_NAME = "body";
  static final String TYPE_FIELD_NAME = "type";
  static final String CREATED_FIELD_NAME = "created";


  public OfBizCommentReader(OfBizDelegator delegator, CommentPermissionManager commentPermissionManager) {
    myDelegator = delegator;
    myCommentPermissionManager = commentPermissionManager;
  }

  /**
   * Load the last visible to the user comment for the provided issues.
   *
   * @return A map where each issue has its single latest visible comment, or an empty Optional if there are none or none are visible.
   */
  public Map<Long, Optional<Comment>> loadLastVisibleComment(List<Issue> issues, ApplicationUser user) {
    List<Long> issueIds = issues.stream().map(Issue::getId).collect(Collectors.toList());
    List<GenericValue> commentsGV = new ArrayList<>(issueIds.size() * AVERAGE_COMMENTS_PER_ISSUE);
    for (List<Long> slice : Lists.partition(issueIds, myBatchParamsLimit)) {
      // Only five columns are selected, which is all IssueComment can expose. The type filter
      // keeps non-comment actions out, and the descending created order puts each issue's newest
      // comment first.
      commentsGV.addAll(Select.columns(ID_FIELD_NAME, ISSUE_FIELD_NAME, LEVEL_FIELD_NAME, ROLE_LEVEL_FIELD_NAME, BODY_FIELD_NAME)
        .from("Action")
        .whereCondition(new EntityExpr(ISSUE_FIELD_NAME, EntityOperator.IN, slice))
        .andEqual(TYPE_FIELD_NAME, "comment")
        .orderBy(CREATED_FIELD_NAME + " DESC")
        .runWith(myDelegator).asList());
    }
    // groupingBy keeps encounter order within each group, and every issue's rows come from a
    // single slice query, so each list stays newest first.
    Map<Long, List<GenericValue>> comments = commentsGV
      .stream()
      .collect(Collectors.groupingBy(item -> item.getLong(ISSUE_FIELD_NAME)));

    // Every given issue gets an entry even with no comments, and Collectors.toMap throws
    // IllegalStateException if the same issue id appears twice in the input list.
    return issues.stream().collect(Collectors.toMap(Issue::getId, issue -> {
      final List<GenericValue> issueComments = comments.getOrDefault(issue.getId(), Collections.emptyList());
      // The stream is lazy, so findFirst stops at the first visible comment. If the newest comment
      // is restricted and the second is visible, only those two are checked and the second is
      // returned.
      return issueComments.stream()
        .map(commentGv -> IssueComment.toComment(issue, commentGv))
        .filter(comment -> myCommentPermissionManager.hasBrowsePermission(user, comment))
        .findFirst();
    }));
  }

  /**
   * Comment backed by one query row, exposing only body, group level, id, role level id and issue.
   * Every author, date and role accessor throws UnsupportedOperationException, so it suits only
   * callers that read the available fields.
   */
  private static final class IssueComment implements Comment {
    private final Issue issue;
    private final String level;
    private final Long id;
    private final Long rolelevel;
    private final String body;

    private IssueComment(Issue issue, String level, Long id, Long rolelevel, String body) {
      this.issue = issue;
      this.level = level;
      this.id = id;
      this.rolelevel = rolelevel;
      this.body = body;
    }

    /**
     * The issue is passed in rather than read from the row, so the comment points at the Issue
     * object the caller already holds.
     */
    public static Comment toComment(Issue issue, GenericValue commentGv) {
      return new IssueComment(issue, commentGv.getString(LEVEL_FIELD_NAME), commentGv.getLong(ID_FIELD_NAME), commentGv.getLong(ROLE_LEVEL_FIELD_NAME), commentGv.getString(BODY_FIELD_NAME));
    }

    @Override
    public String getAuthor() {
      throw new UnsupportedOperationException("Not implemented");
    }

    public String getAuthorKey() {
      throw new UnsupportedOperationException("Not implemented");
    }

    public ApplicationUser getAuthorUser() {
      throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public ApplicationUser getAuthorApplicationUser() {
      throw new UnsupportedOperationException("Not implemented");
    }

    public String getAuthorFullName() {
      throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public String getBody() {
      return body;
    }

    @Override
    public Date getCreated() {
      throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public String getGroupLevel() {
      return level;
    }

    @Override
    public Long getId() {
      return id;
    }

    @Override
    public Long getRoleLevelId() {
      return rolelevel;
    }

    /**
     * Only the numeric role level id from the row is kept; the ProjectRole object itself is not
     * available here.
     */
    public ProjectRole getRoleLevel() {
      throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Issue getIssue() {
      return issue;
    }

    @Override
    public String getUpdateAuthor() {
      throw new UnsupportedOperationException("Not implemented");
    }

    public ApplicationUser getUpdateAuthorUser() {
      throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public ApplicationUser getUpdateAuthorApplicationUser() {
      throw new UnsupportedOperationException("Not implemented");
    }

    public String getUpdateAuthorFullName() {

      throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Date getUpdated() {

      throw new UnsupportedOperationException("Not implemented");
    }
  }
}
