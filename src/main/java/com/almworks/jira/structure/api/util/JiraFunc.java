/*
 * Defines shared, stateless La instances that read or derive one value from an issue, issue
 * constant, project, version, user, group, label, option, link, field or plugin module, checking
 * the argument for null first. Scalar accessors pass their result class to the La constructor, so
 * La.array builds a typed array; the collection accessors pass none and get Object arrays. As La
 * objects they chain with supply or apply, map over collections with arrayList, or become sort
 * orders through La.comparator. ID_VERSION alone reaches a host service, through JiraComponents;
 * the time sums also call StructureUtil.nn.
 */
package com.almworks.jira.structure.api.util;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectConstant;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.ModuleDescriptor;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

/**
 * Null-tolerant accessors of host objects for use as La functions: a null argument gives null.
 */
public class JiraFunc {
  /**
   * Each constant is an anonymous La whose la method does the work; Long.class here makes La.array
   * create a Long[] instead of an Object[].
   */
  public static final La<Issue, Long> ISSUE_ID = new La<Issue, Long>(Long.class) {
    public Long la(Issue issue) {
      return issue == null ? null : issue.getId();
    }
  };

  public static final La<Issue, String> ISSUE_KEY = new La<Issue, String>(String.class) {
    public String la(Issue issue) {
      return issue == null ? null : issue.getKey();
    }
  };

  /**
   * Accessors chain without extra null checks, since each one accepts null:
   * ISSUE_PROJECT.supply(PROJECT_KEY) maps an issue to its project key, and a null issue or
   * project yields a null key.
   */
  public static final La<Issue, Project> ISSUE_PROJECT = new La<Issue, Project>(Project.class) {
    public Project la(Issue issue) {
      return issue == null ? null : issue.getProjectObject();
    }
  };

  public static final La<Issue, IssueType> ISSUE_ISSUETYPE = new La<Issue, IssueType>(IssueType.class) {
    public IssueType la(Issue issue) {
      return issue == null ? null : issue.getIssueType();
    }
  };

  public static final La<Issue, Status> ISSUE_STATUS = new La<Issue, Status>(Status.class) {
    public Status la(Issue issue) {
      return issue == null ? null : issue.getStatus();
    }
  };

  public static final La<Issue, Priority> ISSUE_PRIORITY = new La<Issue, Priority>(Priority.class) {
    public Priority la(Issue issue) {
      return issue == null ? null : issue.getPriority();
    }
  };

  public static final La<Issue, Resolution> ISSUE_RESOLUTION = new La<Issue, Resolution>(Resolution.class) {
    public Resolution la(Issue issue) {
      return issue == null ? null : issue.getResolution();
    }
  };

  /**
   * Chaining with USER_KEY, as ISSUE_ASSIGNEE.supply(USER_KEY), turns a null user into a null key
   * rather than failing.
   */
  public static final La<Issue, ApplicationUser> ISSUE_ASSIGNEE = new La<Issue, ApplicationUser>(ApplicationUser.class) {
    public ApplicationUser la(Issue issue) {
      return issue == null ? null : issue.getAssignee();
    }
  };

  public static final La<Issue, ApplicationUser> ISSUE_REPORTER = new La<Issue, ApplicationUser>(ApplicationUser.class) {
    public ApplicationUser la(Issue issue) {
      return issue == null ? null : issue.getReporter();
    }
  };

  public static final La<Issue, ApplicationUser> ISSUE_CREATOR = new La<Issue, ApplicationUser>(ApplicationUser.class) {
    public ApplicationUser la(Issue issue) {
      return issue == null ? null : issue.getCreator();
    }
  };

  public static final La<Issue, String> ISSUE_DESCRIPTION = new La<Issue, String>(String.class) {
    public String la(Issue issue) {
      return issue == null ? null : issue.getDescription();
    }
  };

  public static final La<Issue, String> ISSUE_ENVIRONMENT = new La<Issue, String>(String.class) {
    public String la(Issue issue) {
      return issue == null ? null : issue.getEnvironment();
    }
  };

  public static final La<Issue, Timestamp> ISSUE_CREATED = new La<Issue, Timestamp>(Timestamp.class) {
    public Timestamp la(Issue issue) {
      return issue == null ? null : issue.getCreated();
    }
  };

  public static final La<Issue, Timestamp> ISSUE_UPDATED = new La<Issue, Timestamp>(Timestamp.class) {
    public Timestamp la(Issue issue) {
      return issue == null ? null : issue.getUpdated();
    }
  };

  /**
   * Timestamp is comparable, so this works with La.comparator, which sorts issues with no due date
   * ahead of all dated ones.
   */
  public static final La<Issue, Timestamp> ISSUE_DUE_DATE = new La<Issue, Timestamp>(Timestamp.class) {
    public Timestamp la(Issue issue) {
      return issue == null ? null : issue.getDueDate();
    }
  };

  public static final La<Issue, Timestamp> ISSUE_RESOLUTION_DATE = new La<Issue, Timestamp>(Timestamp.class) {
    public Timestamp la(Issue issue) {
      return issue == null ? null : issue.getResolutionDate();
    }
  };

  public static final La<Issue, Long> ISSUE_VOTES = new La<Issue, Long>(Long.class) {
    public Long la(Issue issue) {
      return issue == null ? null : issue.getVotes();
    }
  };

  public static final La<Issue, Long> ISSUE_WATCHES = new La<Issue, Long>(Long.class) {
    public Long la(Issue issue) {
      return issue == null ? null : issue.getWatches();
    }
  };

  /** Seconds */
  public static final La<Issue, Long> ISSUE_TIME_SPENT = new La<Issue, Long>(Long.class) {
    public Long la(Issue issue) {
      // A null from getTimeSpent is passed through unchanged, unlike ISSUE_TOTAL_TIME, which
      // combines it with the remaining estimate.
      return issue == null ? null : issue.getTimeSpent();
    }
  };

  /** Seconds */
  public static final La<Issue, Long> ISSUE_ORIGINAL_ESTIMATE = new La<Issue, Long>(Long.class) {
    public Long la(Issue issue) {
      return issue == null ? null : issue.getOriginalEstimate();
    }
  };

  /** Seconds */
  public static final La<Issue, Long> ISSUE_REMAINING_ESTIMATE = new La<Issue, Long>(Long.class) {
    public Long la(Issue issue) {
      // Reads getEstimate, the same value that ISSUE_TOTAL_TIME adds to time spent.
      return issue == null ? null : issue.getEstimate();
    }
  };

  /** Time spent plus remaining estimate, in seconds; null if both are missing. */
  public static final La<Issue, Long> ISSUE_TOTAL_TIME = new La<Issue, Long>(Long.class) {
    public Long la(Issue issue) {
      if (issue == null) return null;
      Long spent = issue.getTimeSpent();
      Long remaining = issue.getEstimate();
      // The result is null only when both parts are missing. Otherwise each part goes through
      // StructureUtil.nn with 0L, and the two results are added in long arithmetic.
      if (spent == null && remaining == null) return null;
      return StructureUtil.nn(spent, 0L) + StructureUtil.nn(remaining, 0L);
    }
  };

  /** Time spent as a percentage of the original estimate, as the host computes it; null without an estimate. */
  public static final La<Issue, Long> ISSUE_WORK_RATIO = new La<Issue, Long>(Long.class) {
    public Long la(Issue issue) {
      if (issue == null) return null;
      Long original = issue.getOriginalEstimate();
      // Returning here for a missing, zero or negative estimate keeps the divisor below strictly
      // positive.
      if (original == null || original <= 0) return null;
      // Dividing in double before multiplying by 100 keeps the fraction. A time-spent term of 1800
      // over 3600 is 0.5, giving 50, where long division would give 0. The cast truncates, so 1
      // over 3 gives 33. An overrun is not capped: 5400 over 3600 gives 150.
      return (long) ((double) StructureUtil.nn(issue.getTimeSpent(), 0L) / original * 100);
    }
  };

  /**
   * No result class is passed, so La.array on this accessor creates an Object[]; arrayList keeps
   * the element type.
   */
  public static final La<Issue, Collection<ProjectComponent>> ISSUE_COMPONENTS = new La<Issue, Collection<ProjectComponent>>() {
    public Collection<ProjectComponent> la(Issue issue) {
      return issue == null ? null : issue.getComponents();
    }
  };

  public static final La<Issue, Collection<Version>> ISSUE_FIX_VERSIONS = new La<Issue, Collection<Version>>() {
    public Collection<Version> la(Issue issue) {
      // The elements map through VERSION_SEQUENCE or CANONICAL_VERSION_NAME with arrayList.
      // liftToList turns either into a function on the whole collection that passes a null
      // collection through as null.
      return issue == null ? null : issue.getFixVersions();
    }
  };

  public static final La<Issue, Collection<Version>> ISSUE_AFFECTED_VERSIONS = new La<Issue, Collection<Version>>() {
    public Collection<Version> la(Issue issue) {
      return issue == null ? null : issue.getAffectedVersions();
    }
  };

  public static final La<Issue, Set<Label>> ISSUE_LABELS = new La<Issue, Set<Label>>() {
    public Set<Label> la(Issue issue) {
      return issue == null ? null : issue.getLabels();
    }
  };

  /**
   * Constant ids are Strings, unlike the Long ids of projects, versions and links here, so they
   * cannot feed La.longList.
   */
  public static final La<IssueConstant, String> ISSUECONSTANT_ID = new La<IssueConstant, String>(String.class) {
    public String la(IssueConstant c) {
      return c == null ? null : c.getId();
    }
  };

  public static final La<IssueConstant, String> ISSUECONSTANT_NAME = new La<IssueConstant, String>(String.class) {
    public String la(IssueConstant c) {
      return c == null ? null : c.getName();
    }
  };

  /** The name translated to the current user's language. */
  public static final La<IssueConstant, String> ISSUECONSTANT_NAME_LOCAL = new La<IssueConstant, String>(String.class) {
    public String la(IssueConstant c) {
      // Because the translation follows the current user's language, one constant can give
      // different values for different users.
      return c == null ? null : c.getNameTranslation();
    }
  };

  public static final La<IssueConstant, Long> ISSUECONSTANT_SEQUENCE = new La<IssueConstant, Long>(Long.class) {
    public Long la(IssueConstant c) {
      return c == null ? null : c.getSequence();
    }
  };

  public static final La<IssueConstant, Long> NEGATED_ISSUECONSTANT_SEQUENCE = new La<IssueConstant, Long>(Long.class) {
    public Long la(IssueConstant c) {
      // The sequence is checked for null before negation, because -sequence unboxes and would
      // throw on null.
      Long sequence = c == null ? null : c.getSequence();
      // Negating reverses the order under La.comparator: sequences 1, 2 and 3 become -1, -2 and
      // -3, which sort as 3, 2, 1. A missing sequence stays null, so those constants still sort
      // first.
      return sequence == null ? null : -sequence;
    }
  };

  public static final La<IssueType, String> ISSUETYPE_ID = new La<IssueType, String>(String.class) {
    public String la(IssueType t) {
      return t == null ? null : t.getId();
    }
  };

  public static final La<IssueType, String> ISSUETYPE_NAME = new La<IssueType, String>(String.class) {
    public String la(IssueType t) {
      return t == null ? null : t.getName();
    }
  };

  public static final La<Project, Long> PROJECT_ID = new La<Project, Long>(Long.class) {
    public Long la(Project p) {
      // Long ids can be gathered with La.longList(projects, PROJECT_ID), which drops nulls.
      return p == null ? null : p.getId();
    }
  };

  public static final La<Project, String> PROJECT_KEY = new La<Project, String>(String.class) {
    public String la(Project p) {
      return p == null ? null : p.getKey();
    }
  };

  public static final La<Project, String> PROJECT_NAME = new La<Project, String>(String.class) {
    public String la(Project p) {
      return p == null ? null : p.getName();
    }
  };

  public static final La<ProjectConstant, Long> PROJECTCONSTANT_ID = new La<ProjectConstant, Long>(Long.class) {
    public Long la(ProjectConstant c) {
      return c == null ? null : c.getId();
    }
  };

  public static final La<ProjectConstant, String> PROJECTCONSTANT_NAME = new La<ProjectConstant, String>(String.class) {
    public String la(ProjectConstant c) {
      return c == null ? null : c.getName();
    }
  };

  public static final La<ProjectConstant, String> PROJECTCONSTANT_DESCRIPTION = new La<ProjectConstant, String>(String.class) {
    public String la(ProjectConstant c) {
      return c == null ? null : c.getDescription();
    }
  };

  public static final La<Version, Long> VERSION_SEQUENCE = new La<Version, Long>(Long.class) {
    public Long la(Version v) {
      return v == null ? null : v.getSequence();
    }
  };

  /** The name that versions are matched by: the name without surrounding blanks. */
  public static final La<Version, String> CANONICAL_VERSION_NAME = new La<Version, String>(String.class) {
    public String la(Version v) {
      // A null name gives null instead of failing in trim. Otherwise " 2.0 " and "2.0" both yield
      // "2.0", so names differing only by surrounding blanks match.
      return v == null || v.getName() == null ? null : v.getName().trim();
    }
  };

  public static final La<Long, Version> ID_VERSION = new La<Long, Version>(Version.class) {
    public Version la(Long id) {
      // A null id returns before any host lookup. For other ids, VersionManager is fetched from
      // ComponentAccessor on every call; memoize or memoizeConcurrent can keep results when the
      // same ids recur.
      return id == null ? null : JiraComponents.getVersionManager().getVersion(id);
    }
  };

  public static final La<ProjectRole, Long> PROJECTROLE_ID = new La<ProjectRole, Long>(Long.class) {
    public Long la(ProjectRole r) {
      return r == null ? null : r.getId();
    }
  };

  public static final La<ApplicationUser, String> USER_KEY = new La<ApplicationUser, String>(String.class) {
    public String la(ApplicationUser u) {
      // JiraUsers.byKey takes this key back to the user, so USER_KEY and byKey convert in opposite
      // directions.
      return u == null ? null : u.getKey();
    }
  };

  /** The login name. */
  public static final La<ApplicationUser, String> USER_NAME = new La<ApplicationUser, String>(String.class) {
    public String la(ApplicationUser u) {
      return u == null ? null : u.getName();
    }
  };

  /** The name shown to people. */
  public static final La<ApplicationUser, String> APPLICATION_USER_NAME = new La<ApplicationUser, String>(String.class) {
    public String la(ApplicationUser u) {
      return u == null ? null : u.getDisplayName();
    }
  };

  public static final La<Group, String> GROUP_NAME = new La<Group, String>(String.class) {
    public String la(Group g) {
      return g == null ? null : g.getName();
    }
  };

  public static final La<Label, String> LABEL_LABEL = new La<Label, String>(String.class) {
    public String la(Label l) {
      return l == null ? null : l.getLabel();
    }
  };

  public static final La<Option, String> OPTION_NAME = new La<Option, String>(String.class) {
    public String la(Option o) {
      // Despite the name, reads getValue, the option's text.
      return o == null ? null : o.getValue();
    }
  };

  public static final La<Option, Long> OPTION_SEQUENCE = new La<Option, Long>(Long.class) {
    public Long la(Option o) {
      return o == null ? null : o.getSequence();
    }
  };

  public static final La<IssueLink, Long> LINK_ID = new La<IssueLink, Long>(Long.class) {
    public Long la(IssueLink l) {
      return l == null ? null : l.getId();
    }
  };

  public static final La<IssueLinkType, Long> LINKTYPE_ID = new La<IssueLinkType, Long>(Long.class) {
    public Long la(IssueLinkType t) {
      return t == null ? null : t.getId();
    }
  };

  public static final La<Field, String> FIELD_NAME = new La<Field, String>(String.class) {
    public String la(Field f) {
      return f == null ? null : f.getName();
    }
  };

  public static final La<ModuleDescriptor<?>, String> MODULE_COMPLETE_KEY = new La<ModuleDescriptor<?>, String>(String.class) {
    public String la(ModuleDescriptor<?> d) {
      // The complete key joins the plugin key and the module key, so modules with the same module
      // key in different plugins stay distinct.
      return d == null ? null : d.getCompleteKey();
    }
  };
}
