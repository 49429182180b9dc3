/*
 * Turns a whitespace-separated list of issue ids into a JIRA bulk edit session and redirects to
 * JIRA's operation-choice page. Input is rejected in turn if it is empty, if no id passes the
 * check, if no issues load, or if the issue count exceeds JIRA's bulk edit limit. The bean is
 * filled with the selected issues and a matching search query, then stored in the HTTP session for
 * JIRA's bulk edit pages.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.bulkedit.StructureBulkEditBean;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.query.Query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import webwork.action.ActionContext;
import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureBulkChange extends StructureActionSupport {

  private final IssueManager myIssueManager;
  private String myIssues;
  private String myHomeUrl;

  public StructureBulkChange(StructurePluginHelper helper, IssueManager issueManager) {
    super(helper);
    myIssueManager = issueManager;
  }

  @Override
  protected String action() throws ResultException {
    requireStructureAccessible();
    // Without this permission the user gets the security breach page before any input is read.
    if (!hasPermission(33))
      return "securitybreach";

    if (myIssues == null || myIssues.isEmpty()) {
      addErrorMessage(getText("bulk.edit.you.must.select.at.least.one.issue"));
      return ERROR;
    }

    Map<String, Object> map = new LinkedHashMap<String, Object>();
    // Keeps only ids for which lv gives a value above zero. Each one becomes a "bulkedit_<id>"
    // entry set to "true" in the bean's parameter map.
    for (String id : myIssues.split("\\s+")) {
      if (StructureUtil.lv(id, 0) > 0)
        map.put("bulkedit_" + id, "true");
    }
    if (map.isEmpty()) {
      addErrorMessage(getText("bulk.edit.you.must.select.at.least.one.issue"));
      return ERROR;
    }
    StructureBulkEditBean bean = new StructureBulkEditBean(myIssueManager);
    bean.setParams(map);
    List<Issue> issues = bean.getSelectedIssues();
    // Catches ids that passed the check but match no loadable issue.
    if (issues.isEmpty()) {
      addErrorMessage(getText("bulk.edit.you.must.select.at.least.one.issue"));
      return ERROR;
    }

    int maxIssues = StructureUtil.iv(getApplicationProperties().getDefaultBackedString("jira.bulk.edit.limit.issue.count"), -1);
    // A negative limit, including the -1 default, disables the check. For example, with a limit of
    // 100, selecting 150 issues is refused.
    if (maxIssues >= 0 && issues.size() > maxIssues) {
      addErrorMessage(getText("bulk.edit.limit.issue.count.error", Integer.toString(maxIssues)));
      return ERROR;
    }

    if (myHomeUrl != null) {
      final String homeUrl = myHomeUrl.trim();
      // A blank home URL leaves the bean's own default in place.
      if (!homeUrl.isEmpty())
        bean.setHomeUrl(myHomeUrl);
    }

    // Builds an "issue in (...)" query over exactly the chosen ids, so the bean's search request
    // matches its issue list.
    Query query = JqlQueryBuilder.newClauseBuilder().issue().inNumbers(JiraFunc.ISSUE_ID.arrayList(issues)).buildQuery();
    bean.setSearchRequest(new SearchRequest(query));
    bean.setIssuesFromSearchRequest(issues);
    bean.setIssuesInUse(issues);
    // Step 2 matches the operation-choice page this action redirects to.
    bean.setCurrentStep(2);

    // The bulk edit pages find the bean under this session key.
    ActionContext.getSession().put("jira.bulkeditbean", bean);

    return getRedirect("/secure/BulkChooseOperation!default.jspa");
  }

  public void setIssues(String issues) {
    myIssues = issues;
  }

  public void setHomeUrl(String homeUrl) {
    myHomeUrl = homeUrl;
  }
}
