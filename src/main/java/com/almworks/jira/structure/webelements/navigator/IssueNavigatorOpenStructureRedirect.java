/*
 * A servlet filter that answers each request with a redirect to the Structure board and never
 * passes it down the chain. The target comes from the request. A numeric filter id after the fixed
 * prefix gives a filter query, otherwise a jqlQuery parameter gives a JQL query, and otherwise the
 * plain board URL is used. The chosen path is appended to the base URL built from the request.
 */
package com.almworks.jira.structure.webelements.navigator;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.servlet.AbstractStructureServletFilter;
import com.atlassian.jira.util.http.JiraUrl;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IssueNavigatorOpenStructureRedirect extends AbstractStructureServletFilter {
  private static final String PREFIX = "/sr/com.almworks.jira.structure:srv-open-in-structure/";
  private static final String STRUCTURE_BOARD = "/secure/StructureBoard.jspa";

  @Override
  protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
    String url = getRedirectUrl(request);
    // A null result means neither a filter id nor a JQL query was recognized, so the user lands on
    // the unfiltered board.
    if(url == null) {
      url = getStructureBoardUrl();
    }

    String baseUrl = JiraUrl.constructBaseUrl(request);
    response.sendRedirect(baseUrl + url);
  }

  private String getStructureBoardUrl() {
    return STRUCTURE_BOARD;
  }

  private String getRedirectUrl(HttpServletRequest request) {
    String uri = request.getRequestURI();
    int separatorIndex = uri.indexOf(PREFIX);
    if(separatorIndex < 0) {
      return null;
    }

    // Example: for a URI ending in the prefix followed by "10200/x", filterPart is "10200/x", the
    // id parses to 10200 and the target becomes "/secure/StructureBoard.jspa?q=filter:10200".
    // Without a slash after the id this branch is skipped.
    String filterPart = uri.substring(separatorIndex + PREFIX.length());
    separatorIndex = filterPart.indexOf('/');
    if(separatorIndex >= 0) {
      // Long.MIN_VALUE is the fallback for text that does not parse, so it marks "no filter id"
      // and sends control on to the jqlQuery check.
      long filterId = StructureUtil.lv(filterPart.substring(0, separatorIndex), Long.MIN_VALUE);
      if(filterId != Long.MIN_VALUE) {
        return getStructureBoardWithFilterUrl(filterId);
      }
    }

    String jqlQuery = request.getParameter("jqlQuery");
    if(jqlQuery != null) {
      return getStructureBoardWithJQLQuery(jqlQuery);
    }

    return null;
  }

  private String getStructureBoardWithJQLQuery(String query) {
    // A blank or whitespace-only query becomes the encoded "*" query instead of "jql:" followed by
    // nothing.
    if(query.trim().isEmpty()) {
      return STRUCTURE_BOARD + "?q=" + StructureUtil.encodeURL("*");
    }

    return STRUCTURE_BOARD + "?q=" + StructureUtil.encodeURL("jql:" + query);
  }

  private String getStructureBoardWithFilterUrl(long filterId) {
    return STRUCTURE_BOARD + "?q=filter:" + filterId;
  }
}
