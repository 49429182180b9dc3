// Stand-in for the Jira host: an issue of the in-memory data; the issue service changes its fields.
package host;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.*;
import java.util.stream.Collectors;

public class HostIssue implements MutableIssue {
  private final HostData myData;
  final Long myId;
  String myKey;
  final HostProject myProject;
  HostConstant myType;
  HostConstant myStatus;
  HostConstant myPriority;
  HostConstant myResolution;
  String mySummary;
  String myDescription;
  String myEnvironment;
  HostUser myAssignee;
  HostUser myReporter;
  HostUser myCreator;
  Timestamp myCreated;
  Timestamp myUpdated;
  Timestamp myDueDate;
  Timestamp myResolutionDate;
  Long myParentId;
  List<HostProject.Constant> myComponents = new ArrayList<>();
  List<HostProject.Constant> myFixVersions = new ArrayList<>();
  List<HostProject.Constant> myAffectedVersions = new ArrayList<>();
  Set<Label> myLabels = new LinkedHashSet<>();
  Long myVotes = 0L;
  Long myWatches = 0L;
  Long myOriginalEstimate;
  Long myEstimate;
  Long myTimeSpent;
  /** Custom field id to value. */
  final Map<Long, Object> myCustomValues = new HashMap<>();

  public HostIssue(HostData data, Long id, String key, HostProject project) {
    myData = data;
    myId = id;
    myKey = key;
    myProject = project;
  }

  @Override
  public Long getId() {
    return myId;
  }

  @Override
  public String getKey() {
    return myKey;
  }

  @Override
  public Long getProjectId() {
    return myProject.getId();
  }

  @Override
  public Project getProjectObject() {
    return myProject;
  }

  @Override
  public String getIssueTypeId() {
    return myType == null ? null : myType.getId();
  }

  @Override
  public IssueType getIssueType() {
    return myType;
  }

  @Override
  public boolean isSubTask() {
    return myParentId != null;
  }

  @Override
  public Long getParentId() {
    return myParentId;
  }

  @Override
  public Collection<Issue> getSubTaskObjects() {
    return myData.myIssues.values().stream().filter(i -> myId.equals(i.myParentId)).collect(Collectors.toList());
  }

  HostIssue getParent() {
    return myParentId == null ? null : myData.myIssues.get(myParentId);
  }

  @Override
  public String getSummary() {
    return mySummary;
  }

  @Override
  public String getDescription() {
    return myDescription;
  }

  @Override
  public String getEnvironment() {
    return myEnvironment;
  }

  @Override
  public Status getStatus() {
    return myStatus;
  }

  @Override
  public Status getStatusObject() {
    return myStatus;
  }

  @Override
  public Priority getPriority() {
    return myPriority;
  }

  @Override
  public String getResolutionId() {
    return myResolution == null ? null : myResolution.getId();
  }

  @Override
  public Resolution getResolution() {
    return myResolution;
  }

  @Override
  public ApplicationUser getAssignee() {
    return myAssignee;
  }

  @Override
  public ApplicationUser getReporter() {
    return myReporter;
  }

  @Override
  public ApplicationUser getCreator() {
    return myCreator;
  }

  @Override
  public Timestamp getCreated() {
    return myCreated;
  }

  @Override
  public Timestamp getUpdated() {
    return myUpdated;
  }

  @Override
  public Timestamp getDueDate() {
    return myDueDate;
  }

  @Override
  public Timestamp getResolutionDate() {
    return myResolutionDate;
  }

  @Override
  public Long getSecurityLevelId() {
    // Always null here, as issues carry no security level; Jira returns the id of the level set on
    // the issue.
    return null;
  }

  @Override
  public Collection<ProjectComponent> getComponents() {
    return new ArrayList<>(myComponents);
  }

  @Override
  public Collection<Version> getFixVersions() {
    return new ArrayList<>(myFixVersions);
  }

  @Override
  public Collection<Version> getAffectedVersions() {
    return new ArrayList<>(myAffectedVersions);
  }

  @Override
  public Set<Label> getLabels() {
    return new LinkedHashSet<>(myLabels);
  }

  @Override
  public Long getVotes() {
    return myVotes;
  }

  @Override
  public Long getWatches() {
    return myWatches;
  }

  @Override
  public Long getOriginalEstimate() {
    return myOriginalEstimate;
  }

  @Override
  public Long getEstimate() {
    return myEstimate;
  }

  @Override
  public Long getTimeSpent() {
    return myTimeSpent;
  }

  @Override
  public Object getCustomFieldValue(CustomField customField) {
    // The value is looked up in this issue's own map by the field's numeric id rather than loaded
    // through the custom field, as Jira does.
    return customField == null ? null : myCustomValues.get(customField.getIdAsLong());
  }

  @Override
  public IssueRenderContext getIssueRenderContext() {
    return new IssueRenderContext(this);
  }

  @Override
  public String toString() {
    return myKey;
  }
}
