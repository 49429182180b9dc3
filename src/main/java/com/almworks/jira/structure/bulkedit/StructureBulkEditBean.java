package com.almworks.jira.structure.bulkedit;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.web.bean.BulkEditBean;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;
import java.util.*;

/**
 * The state of a bulk change started from a structure: the issues chosen there, handed to the
 * host's bulk change pages through the session.
 */
public class StructureBulkEditBean implements BulkEditBean, Serializable {
  public static final String PARAM_PREFIX = "bulkedit_";

  private final transient IssueManager myIssueManager;
  private final Map<String, Object> myParams = new LinkedHashMap<>();
  private String myHomeUrl;
  private SearchRequest mySearchRequest;
  private List<Issue> myIssuesFromSearchRequest = Collections.emptyList();
  private List<Issue> myIssuesInUse = Collections.emptyList();
  private int myCurrentStep;

  public StructureBulkEditBean(IssueManager issueManager) {
    myIssueManager = issueManager;
  }

  /**
   * The form parameters; a parameter "bulkedit_ID" set to "true" selects the issue with that id.
   */
  public void setParams(Map<String, Object> params) {
    myParams.clear();
    myParams.putAll(params);
  }

  public Map<String, Object> getParams() {
    return myParams;
  }

  /**
   * @return the selected issues that exist, in the order of the parameters
   */
  @NotNull
  public List<Issue> getSelectedIssues() {
    List<Issue> issues = new ArrayList<>();
    IssueManager issueManager = myIssueManager != null ? myIssueManager : ComponentAccessor.getComponent(IssueManager.class);
    for (Map.Entry<String, Object> e : myParams.entrySet()) {
      if (!e.getKey().startsWith(PARAM_PREFIX) || !"true".equals(String.valueOf(e.getValue()))) continue;
      try {
        Issue issue = issueManager.getIssueObject(Long.parseLong(e.getKey().substring(PARAM_PREFIX.length())));
        if (issue != null) issues.add(issue);
      } catch (NumberFormatException ex) {
        // not an issue id
      }
    }
    return issues;
  }

  public String getHomeUrl() {
    return myHomeUrl;
  }

  public void setHomeUrl(String homeUrl) {
    myHomeUrl = homeUrl;
  }

  public SearchRequest getSearchRequest() {
    return mySearchRequest;
  }

  public void setSearchRequest(SearchRequest searchRequest) {
    mySearchRequest = searchRequest;
  }

  public List<Issue> getIssuesFromSearchRequest() {
    return myIssuesFromSearchRequest;
  }

  public void setIssuesFromSearchRequest(List<Issue> issues) {
    myIssuesFromSearchRequest = new ArrayList<>(issues);
  }

  public List<Issue> getIssuesInUse() {
    return myIssuesInUse;
  }

  public void setIssuesInUse(List<Issue> issues) {
    myIssuesInUse = new ArrayList<>(issues);
  }

  public int getCurrentStep() {
    return myCurrentStep;
  }

  public void setCurrentStep(int currentStep) {
    myCurrentStep = currentStep;
  }
}
