/*
 * Holds the working state of one clone run. Beside the input ids, params and the result being
 * built, it tracks the current step, per-user lookups and each source issue with its validation
 * and clone data. It also holds the project sets where the user has each permission and optional
 * overrides of params. The state is filled in as the run advances. setUser must come before the
 * user, locale or collator getters are used, and each project set must be set before its check.
 * Issues are stored in a LinkedHashMap, so every iteration sees them in first-put order.
 */
package com.almworks.jira.structure.clone;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.text.Collator;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class IssueClonerState {

  /**
   * The steps of a run, in order; the state starts at INITIAL and changes only through setStep.
   */
  enum Step {
    INITIAL,
    INPUT_VALIDATION,
    ISSUE_VALIDATION,
    CLONE_ISSUES
  }

  /**
   * Per-issue record; validationResult and clone stay null until later steps fill them in.
   */
  static class IssueData {
    /** true for the subtasks */
    boolean subtask;
    /** source issue */
    Issue source;
    /** validated clone data */
    IssueService.CreateValidationResult validationResult;
    /** clone issue */
    Issue clone;

    IssueData(Issue source) {
      this.subtask = source.isSubTask();
      this.source = source;
    }

  }

  /**
   * Read-only view over the current myIssueData values in insertion order. Each call to iterator()
   * walks the live map, remove() is refused, and putting issues during a walk makes the map's
   * iterator fail.
   */
  private abstract class IssueDataIterable<T> implements Iterable<T> {
    @Override
    public Iterator<T> iterator() {
      return new Iterator<T>() {
        private final Iterator<IssueData> myDelegate = myIssueData.values().iterator();
        
        @Override
        public boolean hasNext() {
          return myDelegate.hasNext();
        }

        @Override
        public T next() {
          return convert(myDelegate.next());
        }

        @Override
        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }

    protected abstract T convert(IssueData data);
  }

  // params
  private final LongArray myIssueIds;
  private final IssueClonerParams myParams;
  // result
  private final IssueClonerResult myResult;
  // state
  private Step myStep = Step.INITIAL;
  // caches
  private Project myTargetProject;
  private ApplicationUser myUser;
  private String myUserKey;
  private String myDisplayUsername;
  private I18nHelper myI18nHelper;
  private Locale myLocale;
  private Collator myCollator;
  private final Map<Long, IssueData> myIssueData = new LinkedHashMap<>();
  private Collection<Project> mySourceProjects;
  private Collection<Project> mySendMailProjects;
  private Collection<Project> myCanLinkProjects;
  private Collection<Project> myCanCommentProjects;
  private Collection<Project> myCanAttachProjects;
  private Collection<Project> myCanEditWatchersProjects;
  private Collection<Project> myCanEditProjects;
  // overridden params
  private Long myLinkTypeId;
  private Boolean myCloneComments;
  private Boolean myCloneAttachments;
  private Boolean myCloneLinks;
  private Boolean myCloneSubtasks;
  private Boolean myCloneWatchers;

  IssueClonerState(LongList issueIds, IssueClonerParams params) {
    // Wraps the ids in a LongArray; a null input stays null.
    myIssueIds = issueIds == null ? null : new LongArray(issueIds);
    myParams = params;
    myResult = new IssueClonerResult();
  }

  LongArray getIssueIds() {
    return myIssueIds;
  }

  IssueClonerParams getParams() {
    return myParams;
  }

  public IssueClonerResult getResult() {
    return myResult;
  }

  void setStep(Step newStep) {
    myStep = newStep;
  }

  Step getStep() {
    return myStep;
  }

  void setTargetProject(Project targetProject) {
    myTargetProject = targetProject;
  }

  Project getTargetProject() {
    return myTargetProject;
  }

  void setUser(ApplicationUser user, I18nHelper i18nHelper) {
    myI18nHelper = i18nHelper;
    myLocale = i18nHelper.getLocale();
    // The collator follows the user's locale, for locale-aware string comparison.
    myCollator = Collator.getInstance(myLocale);
    myUser = user;
    myUserKey = StructureUtil.getUserKey(user);
    // An anonymous (null) user gets a localized placeholder in place of a user name.
    myDisplayUsername = user == null ? Util.getText(myLocale, "s.generic.anonymous.username") : user.getName();
  }

  ApplicationUser getUser() {
    return myUser;
  }

  String getUserKey() {
    return myUserKey;
  }

  String getDisplayUsername() {
    return myDisplayUsername;
  }

  I18nHelper getI18nHelper() {
    return myI18nHelper;
  }

  Locale getLocale() {
    return myLocale;
  }

  Collator getCollator() {
    return myCollator;
  }

  void putSourceIssue(Issue source) {
    // Keyed by issue id: putting the same issue twice replaces its data but keeps its first
    // position in iteration order.
    myIssueData.put(source.getId(), new IssueData(source));
  }

  Iterable<Issue> getSourceIssueObjects() {
    return new IssueDataIterable<Issue>() {
      @Override
      protected Issue convert(IssueData data) {
        return data.source;
      }
    };
  }

  Iterable<IssueData> getIssueDataObjects() {
    return new IssueDataIterable<IssueData>() {
      @Override
      protected IssueData convert(IssueData data) {
        return data;
      }
    };
  }
  
  IssueData getIssueData(Long issueId) {
    return myIssueData.get(issueId);
  }

  int getIssueCount() {
    return myIssueData.size();
  }

  void setSourceProjects(Collection<Project> projects) {
    // Each setter copies the projects into a HashSet for fast lookup. The matching is*Project
    // check throws NullPointerException if its setter was never called.
    mySourceProjects = new HashSet<>(projects);
  }

  boolean isSourceProject(Project project) {
    return mySourceProjects.contains(project);
  }

  void setSendMailProjects(Collection<Project> projects) {
    mySendMailProjects = new HashSet<>(projects);
  }

  boolean isSendMailProject(Project project) {
    return mySendMailProjects.contains(project);
  }

  void setCanLinkProjects(Collection<Project> projects) {
    myCanLinkProjects = new HashSet<>(projects);
  }

  boolean isCanLinkProject(Project project) {
    return myCanLinkProjects.contains(project);
  }

  /**
   * Returns false for a null issue; otherwise true when the issue's project is in the can-link
   * set.
   */
  boolean canLink(Issue issue) {
    return issue != null && isCanLinkProject(issue.getProjectObject());
  }

  void setCanCommentProjects(Collection<Project> projects) {
    myCanCommentProjects = new HashSet<>(projects);
  }

  boolean isCanCommentProject(Project project) {
    return myCanCommentProjects.contains(project);
  }

  void setCanAttachProjects(Collection<Project> projects) {
    myCanAttachProjects = new HashSet<>(projects);
  }

  boolean isCanAttachProject(Project project) {
    return myCanAttachProjects.contains(project);
  }

  void setCanEditWatchersProjects(Collection<Project> projects) {
    myCanEditWatchersProjects = new HashSet<>(projects);
  }

  boolean isCanEditWatchersProject(Project project) {
    return myCanEditWatchersProjects.contains(project);
  }
  
  void setCanEditProjects(Collection<Project> projects) {
    myCanEditProjects = new HashSet<>(projects);
  }

  boolean isCanEditProject(Project project) {
    return myCanEditProjects.contains(project);
  }

  /**
   * Returns false for a null issue; otherwise true when the issue's project is in the can-edit
   * set.
   */
  boolean canEdit(Issue issue) {
    return issue != null && isCanEditProject(issue.getProjectObject());
  }

  void setLinkTypeId(long linkTypeId) {
    myLinkTypeId = linkTypeId;
  }

  long getLinkTypeId() {
    // Falls back to the link type id from params until setLinkTypeId is called.
    return myLinkTypeId == null ? myParams.getLinkTypeId() : myLinkTypeId;
  }

  void setCloneComments(boolean cloneComments) {
    myCloneComments = cloneComments;
  }

  boolean isCloneComments() {
    // Example: if params have cloneComments true and setCloneComments(false) was called, this
    // returns false; with no call, it returns true.
    return myCloneComments == null ? myParams.isCloneComments() : myCloneComments;
  }

  void setCloneAttachments(boolean cloneAttachments) {
    myCloneAttachments = cloneAttachments;
  }

  boolean isCloneAttachments() {
    return myCloneAttachments == null ? myParams.isCloneAttachments() : myCloneAttachments;
  }

  void setCloneLinks(boolean cloneLinks) {
    myCloneLinks = cloneLinks;
  }

  boolean isCloneLinks() {
    return myCloneLinks == null ? myParams.isCloneLinks() : myCloneLinks;
  }

  void setCloneSubtasks(boolean cloneSubtasks) {
    myCloneSubtasks = cloneSubtasks;
  }

  boolean isCloneSubtasks() {
    return myCloneSubtasks == null ? myParams.isCloneSubtasks() : myCloneSubtasks;
  }

  void setCloneWatchers(boolean cloneWatchers) {
    myCloneWatchers = cloneWatchers;
  }

  boolean isCloneWatchers() {
    return myCloneWatchers == null ? myParams.isCloneWatchers() : myCloneWatchers;
  }
}
