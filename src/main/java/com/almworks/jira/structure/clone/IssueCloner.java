/*
 * Clones a set of issues into one target project through three calls that share an
 * IssueClonerState: validateInput builds the state from the ids and parameters, validateIssues
 * asks the issue service to validate each clone, and cloneIssues creates the clones and returns
 * the result. Each call sets its step on the state, clears the result's messages and reports
 * progress to the given sink. During input validation, options the user lacks permission for are
 * turned off with a warning, so later steps only read the flags on the state. Links are copied
 * only after all issues are processed, so that links between cloned issues can point at their
 * clones.
 */
package com.almworks.jira.structure.clone;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.process.ProgressSink;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.ImportUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.*;

import static com.almworks.jira.structure.clone.IssueClonerMessage.Severity.ERROR;
import static com.almworks.jira.structure.clone.IssueClonerMessage.Severity.WARNING;

/**
 * Clones issues into a project, in three steps: the input is checked (target project, the
 * issues, what the user may do in their projects), then the clones are validated as the host
 * would create them, then they are created, with their sub-tasks, links, comments, attachments,
 * watchers and labels as the parameters ask. Sub-tasks are created under the clones of their parents. Problems are reported as messages; errors stop the
 * steps after them.
 */
public class IssueCloner {
  private static final Logger logger = LoggerFactory.getLogger(IssueCloner.class);

  private final StructurePluginHelper myHelper;
  private final IssueManager myIssueManager;
  private final IssueService myIssueService;
  private final PermissionManager myPermissionManager;
  private final IssueLinkManager myLinkManager;
  private final SubTaskManager mySubTaskManager;
  private final CommentManager myCommentManager;
  private final AttachmentManager myAttachmentManager;
  private final WatcherManager myWatcherManager;
  private final LabelManager myLabelManager;

  public IssueCloner(StructurePluginHelper helper, IssueManager issueManager, IssueService issueService,
    PermissionManager permissionManager, IssueLinkManager linkManager, SubTaskManager subTaskManager, CommentManager commentManager,
    AttachmentManager attachmentManager, WatcherManager watcherManager, LabelManager labelManager)
  {
    myHelper = helper;
    myIssueManager = issueManager;
    myIssueService = issueService;
    myPermissionManager = permissionManager;
    myLinkManager = linkManager;
    mySubTaskManager = subTaskManager;
    myCommentManager = commentManager;
    myAttachmentManager = attachmentManager;
    myWatcherManager = watcherManager;
    myLabelManager = labelManager;
  }

  @NotNull
  public IssueClonerState validateInput(@Nullable LongList issueIds, @NotNull IssueClonerParams params, @NotNull ProgressSink progress) {
    // The state carries the ids and parameters through all three steps; the user and the i18n
    // helper set here serve the later permission checks, the reporter field and every message
    // text.
    IssueClonerState state = new IssueClonerState(issueIds, params);
    state.setStep(IssueClonerState.Step.INPUT_VALIDATION);
    ApplicationUser user = myHelper.getUser();
    state.setUser(user, myHelper.getI18n(user));
    IssueClonerResult result = state.getResult();
    result.clearMessages();
    progress.setActivity("s.manage.copy.activity.validate-input");
    Project target = myHelper.getProjectManager().getProjectObj(params.getTargetProjectId());
    // A missing target project and a missing create permission give the same error. The method
    // returns before any issue is read, so the target project stays unset and success is false.
    if (target == null || !myPermissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, target, user)) {
      result.addMessage(new IssueClonerMessage(ERROR, text(state, "s.clone.error.target-project")));
      result.setSuccess(false);
      return state;
    }
    state.setTargetProject(target);
    int count = issueIds == null ? 0 : issueIds.size();
    // The progress size is at least 1, so an empty or null id list still initializes the sink;
    // each id advances it by one, including duplicate and unreadable ones.
    progress.initialize(Math.max(count, 1));
    Set<Project> projects = new HashSet<>();
    // The target is added to the set so that every per-permission project list below is checked
    // for it; the option checks further down look the target up in those lists.
    projects.add(target);
    if (issueIds != null) {
      for (LongIterator it : issueIds) {
        Issue issue = myIssueManager.getIssueObject(it.value());
        // Ids of deleted or unbrowsable issues are skipped with a warning that names the raw id,
        // since there is no key to show.
        if (issue == null || !myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) {
          result.addMessage(new IssueClonerMessage(WARNING, String.valueOf(it.value()), null, text(state, "s.clone.warning.no-issue"), null));
        } else if (state.getIssueData(issue.getId()) == null) {
          state.putSourceIssue(issue);
          projects.add(issue.getProjectObject());
          // Only top-level issues pull in their sub-tasks. A sub-task given directly is added by
          // itself, and validateIssues later drops it unless its parent is also a source.
          if (!issue.isSubTask() && state.isCloneSubtasks()) {
            for (Issue subtask : issue.getSubTaskObjects()) {
              if (state.getIssueData(subtask.getId()) == null) state.putSourceIssue(subtask);
            }
          }
        }
        progress.increment(1);
      }
    }
    state.setSourceProjects(projects);
    // Projects where the user may administer are the ones where notifications can be turned off;
    // cloneIssues checks the target against this list.
    state.setSendMailProjects(filter(projects, ProjectPermissions.ADMINISTER_PROJECTS, user));
    state.setCanLinkProjects(filter(projects, ProjectPermissions.LINK_ISSUES, user));
    state.setCanCommentProjects(filter(projects, ProjectPermissions.ADD_COMMENTS, user));
    state.setCanAttachProjects(filter(projects, ProjectPermissions.CREATE_ATTACHMENTS, user));
    state.setCanEditWatchersProjects(filter(projects, ProjectPermissions.MANAGE_WATCHERS, user));
    state.setCanEditProjects(filter(projects, ProjectPermissions.EDIT_ISSUES, user));
    // A positive link type id means each clone is linked to its original. This option and the ones
    // below are checked against the target project only, and each is turned off with a warning
    // instead of failing the step.
    if (state.getLinkTypeId() > 0 && !state.isCanLinkProject(target)) {
      state.setLinkTypeId(0);
      result.addMessage(new IssueClonerMessage(WARNING, text(state, "s.clone.warning.no-link-permission")));
    }
    if (state.isCloneComments() && !state.isCanCommentProject(target)) {
      state.setCloneComments(false);
      result.addMessage(new IssueClonerMessage(WARNING, text(state, "s.clone.warning.no-comment-permission")));
    }
    // Attachments also need attachments to be enabled on the host, whatever the project
    // permission.
    if (state.isCloneAttachments() && (!state.isCanAttachProject(target) || !myAttachmentManager.attachmentsEnabled())) {
      state.setCloneAttachments(false);
      result.addMessage(new IssueClonerMessage(WARNING, text(state, "s.clone.warning.no-attach-permission")));
    }
    if (state.isCloneWatchers() && !state.isCanEditWatchersProject(target)) {
      state.setCloneWatchers(false);
      result.addMessage(new IssueClonerMessage(WARNING, text(state, "s.clone.warning.no-watchers-permission")));
    }
    // The option is turned off without a warning when the host has sub-tasks disabled.
    if (state.isCloneSubtasks() && !mySubTaskManager.isSubTasksEnabled()) {
      state.setCloneSubtasks(false);
    }
    // Success needs at least one readable issue; the warnings above do not affect it.
    result.setSuccess(state.getIssueCount() > 0);
    if (state.getIssueCount() == 0) result.addMessage(new IssueClonerMessage(ERROR, text(state, "s.clone.error.no-issues")));
    return state;
  }

  @NotNull
  public IssueClonerState validateIssues(@NotNull IssueClonerState state, @NotNull ProgressSink progress) {
    state.setStep(IssueClonerState.Step.ISSUE_VALIDATION);
    IssueClonerResult result = state.getResult();
    // Input-validation messages are cleared here, so the result holds only this step's messages.
    result.clearMessages();
    progress.setActivity("s.manage.copy.activity.validate-issues");
    progress.initialize(Math.max(state.getIssueCount(), 1));
    boolean success = true;
    for (IssueClonerState.IssueData data : state.getIssueDataObjects()) {
      // On cancel the loop stops, issues not yet reached are not validated, and success keeps the
      // value reached so far.
      if (progress.isCancelled()) break;
      if (data.subtask && state.getIssueData(data.source.getParentId()) == null) {
        // a sub-task is cloned only under the clone of its parent
        result.addMessage(new IssueClonerMessage(WARNING, data.source.getKey(), null, text(state, "s.clone.warning.subtask-without-parent"), null));
        progress.increment(1);
        continue;
      }
      // A sub-task is validated under its original parent here because the parent's clone does not
      // exist yet; cloneIssues validates it again under the clone.
      IssueService.CreateValidationResult validation = validate(state, data, data.subtask ? data.source.getParentId() : null);
      data.validationResult = validation;
      ErrorCollection errors = validation.getErrorCollection();
      // General messages and field errors both become ERROR messages tied to the issue key; field
      // errors also carry the field name.
      if (errors.hasAnyErrors()) {
        success = false;
        for (String message : errors.getErrorMessages()) {
          result.addMessage(new IssueClonerMessage(ERROR, data.source.getKey(), null, message, null));
        }
        for (Map.Entry<String, String> e : errors.getErrors().entrySet()) {
          result.addMessage(new IssueClonerMessage(ERROR, data.source.getKey(), e.getKey(), e.getValue(), null));
        }
        // Clearing the validation result marks the issue as not to be cloned; cloneIssues passes
        // over data that has none.
        data.validationResult = null;
      }
      progress.increment(1);
    }
    result.setSuccess(success);
    return state;
  }

  /**
   * A sub-task is validated under the given parent: its original's parent at first, its parent's
   * clone when it is created.
   */
  private IssueService.CreateValidationResult validate(IssueClonerState state, IssueClonerState.IssueData data, @Nullable Long parentId) {
    IssueInputParameters input = createParameters(state, data.source);
    // The service call is chosen only by whether a parent id is given, not by the type of the
    // source issue.
    return parentId == null ? myIssueService.validateCreate(state.getUser(), input)
      : myIssueService.validateSubTaskCreate(state.getUser(), parentId, input);
  }

  private IssueInputParameters createParameters(IssueClonerState state, Issue source) {
    IssueClonerParams params = state.getParams();
    Project target = state.getTargetProject();
    // Components and versions belong to a project, so their ids are copied only when the clone
    // stays in the source's project; otherwise the clone gets none.
    boolean sameProject = target.getId().equals(source.getProjectId());
    IssueInputParameters input = myIssueService.newIssueInputParameters();
    input.setProjectId(target.getId());
    input.setIssueTypeId(source.getIssueTypeId());
    input.setSummary(join(params.getSummaryPrefix(), source.getSummary(), params.getSummarySuffix()));
    input.setDescription(source.getDescription());
    if (source.getPriority() != null) input.setPriorityId(source.getPriority().getId());
    if (source.getAssignee() != null) input.setAssigneeId(source.getAssignee().getName());
    // The acting user becomes the reporter while the original's assignee is kept; a null user
    // leaves the reporter id null.
    input.setReporterId(state.getUser() == null ? null : state.getUser().getName());
    if (sameProject) {
      input.setComponentIds(source.getComponents().stream().map(ProjectComponent::getId).toArray(Long[]::new));
      input.setFixVersionIds(source.getFixVersions().stream().map(Version::getId).toArray(Long[]::new));
      input.setAffectedVersionIds(source.getAffectedVersions().stream().map(Version::getId).toArray(Long[]::new));
    }
    return input;
  }

  /**
   * Blank parts add no space. For example, prefix "Copy of", summary "Login fails" and a null
   * suffix give "Copy of Login fails"; a null summary counts as empty, so only the prefix and its
   * space remain.
   */
  private static String join(@Nullable String prefix, @Nullable String summary, @Nullable String suffix) {
    StringBuilder r = new StringBuilder();
    if (prefix != null && !prefix.isEmpty()) r.append(prefix).append(' ');
    r.append(summary == null ? "" : summary);
    if (suffix != null && !suffix.isEmpty()) r.append(' ').append(suffix);
    return r.toString();
  }

  @NotNull
  public IssueClonerResult cloneIssues(@NotNull IssueClonerState state, @NotNull ProgressSink progress) {
    state.setStep(IssueClonerState.Step.CLONE_ISSUES);
    IssueClonerResult result = state.getResult();
    result.clearMessages();
    progress.setActivity("s.manage.copy.activity.clone-issues");
    progress.initialize(Math.max(state.getIssueCount(), 1));
    // The current global notification setting is saved before it may be changed. It is restored in
    // the finally block even if cloning throws, and only when it was turned off.
    boolean notifications = ImportUtils.isEnableNotifications();
    // Mail is suppressed only when the parameters ask for no mail and the user may administer the
    // target project; otherwise the global setting is left alone.
    boolean quiet = !state.getParams().isSendMail() && state.isSendMailProject(state.getTargetProject());
    if (quiet) ImportUtils.setEnableNotifications(false);
    try {
      for (IssueClonerState.IssueData data : state.getIssueDataObjects()) {
        if (progress.isCancelled()) break;
        // Data whose validation failed or was skipped has no validation result; it is passed over
        // and only counts toward progress.
        if (data.validationResult != null) {
          try {
            if (data.subtask) {
              IssueClonerState.IssueData parent = state.getIssueData(data.source.getParentId());
              // The parent's clone must already be set when the sub-task is reached in this loop.
              // If the parent has no clone, or validation under the clone fails, the sub-task is
              // reported as an error and is not created.
              data.validationResult = parent == null || parent.clone == null ? null : validate(state, data, parent.clone.getId());
              if (data.validationResult == null || data.validationResult.getErrorCollection().hasAnyErrors()) {
                result.addMessage(new IssueClonerMessage(ERROR, data.source.getKey(), null, text(state, "s.clone.error.subtask-parent"), null));
                progress.increment(1);
                continue;
              }
            }
            IssueService.IssueResult created = myIssueService.create(state.getUser(), data.validationResult);
            // A create that reports errors or returns no issue yields one error message holding
            // the error list as text.
            if (created.getErrorCollection().hasAnyErrors() || created.getIssue() == null) {
              result.addMessage(new IssueClonerMessage(ERROR, data.source.getKey(), null,
                String.valueOf(created.getErrorCollection().getErrorMessages()), null));
            } else {
              data.clone = created.getIssue();
              // The pair of source id and clone id is recorded in the result; ForestCopier later
              // asks the result for the clone of each issue.
              result.addNewIssueId(data.source.getId(), data.clone.getId());
              copyRest(state, data);
            }
          } catch (RuntimeException e) {
            logger.warn("cannot clone " + data.source.getKey(), e);
            result.addMessage(new IssueClonerMessage(ERROR, data.source.getKey(), null, String.valueOf(e.getMessage()), e));
          }
        }
        progress.increment(1);
      }
      // This line runs after a cancel as well, so links are still repeated for the clones created
      // up to that point.
      if (state.isCloneLinks()) cloneLinks(state);
    } finally {
      if (quiet) ImportUtils.setEnableNotifications(notifications);
    }
    // Success is judged from every message in the result, so any error, from sub-task checks or
    // from creation, makes it false, while warnings do not.
    result.setSuccess(result.getMessages().stream().noneMatch(m -> m.getSeverity() == ERROR));
    return result;
  }

  /**
   * What a created clone gets after its fields: its parent, the link to the original, comments,
   * attachments, watchers and labels.
   */
  private void copyRest(IssueClonerState state, IssueClonerState.IssueData data) {
    ApplicationUser user = state.getUser();
    Issue source = data.source;
    Issue clone = data.clone;
    IssueClonerResult result = state.getResult();
    try {
      if (state.getLinkTypeId() > 0) {
        boolean inward = state.getParams().isInwardLink();
        // With an inward link the clone is the link's source and the original its destination;
        // otherwise the original points to the clone.
        myLinkManager.createIssueLink(inward ? clone.getId() : source.getId(), inward ? source.getId() : clone.getId(),
          state.getLinkTypeId(), null, user);
      }
      if (state.isCloneComments()) {
        // Each comment is recreated on the clone under the original comment's author.
        for (Comment comment : myCommentManager.getComments(source)) {
          myCommentManager.create(clone, comment.getAuthorApplicationUser(), comment.getBody(), false);
        }
      }
      if (state.isCloneAttachments()) myAttachmentManager.copyAttachments(source, user, clone.getKey());
      if (state.isCloneWatchers()) {
        // Watchers are read as user keys, and keys that no longer resolve to a user are skipped.
        for (String key : myWatcherManager.getWatcherUserKeys(source)) {
          ApplicationUser watcher = myHelper.getUserManager().getUserByKey(key);
          if (watcher != null) myWatcherManager.startWatching(watcher, clone);
        }
      }
      Set<String> labels = new LinkedHashSet<>();
      for (Label label : source.getLabels()) labels.add(label.getLabel());
      String extra = state.getParams().getLabels();
      if (extra != null) {
        // The set keeps the order and drops duplicates. For example, source labels "a" and "b"
        // with extra labels " b  c" split into "", "b" and "c"; the empty piece is skipped, giving
        // a, b, c.
        for (String label : extra.split("\\s+")) if (!label.isEmpty()) labels.add(label);
      }
      if (!labels.isEmpty()) myLabelManager.setLabels(user, clone.getId(), labels, false, false);
    } catch (RuntimeException e) {
      logger.warn("cannot complete the clone of " + source.getKey(), e);
      result.addMessage(new IssueClonerMessage(WARNING, source.getKey(), null, String.valueOf(e.getMessage()), e));
    }
  }

  /**
   * Links between cloned issues are repeated between their clones; links to other issues are
   * repeated from the clone, where the user may link in the other issue's project.
   */
  private void cloneLinks(IssueClonerState state) {
    for (IssueClonerState.IssueData data : state.getIssueDataObjects()) {
      if (data.clone == null) continue;
      for (IssueLink link : myLinkManager.getOutwardLinks(data.source.getId())) {
        // Links of the clone-to-original type are skipped, which also keeps copyRest's links from
        // being repeated.
        if (link.getLinkTypeId() != null && link.getLinkTypeId() == state.getLinkTypeId()) continue;
        IssueClonerState.IssueData other = state.getIssueData(link.getDestinationId());
        // A destination that was cloned is replaced by its clone; otherwise the link goes to the
        // original destination issue.
        Issue destination = other != null && other.clone != null ? other.clone : myIssueManager.getIssueObject(link.getDestinationId());
        // Destinations that cannot be loaded are skipped, and the link permission check applies
        // only to issues outside the cloned set.
        if (destination == null || (other == null && !state.canLink(destination))) continue;
        try {
          myLinkManager.createIssueLink(data.clone.getId(), destination.getId(), link.getLinkTypeId(), null, state.getUser());
        } catch (RuntimeException e) {
          state.getResult().addMessage(new IssueClonerMessage(WARNING, data.source.getKey(), null, String.valueOf(e.getMessage()), e));
        }
      }
    }
  }

  /**
   * Keeps the projects, in the collection's iteration order, on which the user holds the
   * permission; the list is empty when there are none.
   */
  private List<Project> filter(Collection<Project> projects, ProjectPermissionKey permission, ApplicationUser user) {
    List<Project> r = new ArrayList<>();
    for (Project project : projects) {
      if (myPermissionManager.hasPermission(permission, project, user)) r.add(project);
    }
    return r;
  }

  /**
   * Texts come from the i18n helper set on the state in validateInput, so this works only after
   * that call.
   */
  private static String text(IssueClonerState state, String key) {
    return state.getI18nHelper().getText(key);
  }
}
