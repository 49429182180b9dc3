// Stand-in for the Jira host's bulk change page (/secure/BulkChooseOperation!default.jspa): lists the selected issues of the session's bulk edit bean.
package host;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.web.bean.BulkEditBean;
import org.apache.commons.lang3.StringEscapeUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class BulkEditPage extends HttpServlet {
  /** The session attribute under which the host's bulk change pages keep their bean. */
  private static final String BEAN = "jira.bulkeditbean";

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    HttpSession session = req.getSession(false);
    Object bean = session == null ? null : session.getAttribute(BEAN);
    resp.setContentType("text/html;charset=UTF-8");
    PrintWriter out = resp.getWriter();
    out.println("<html><head><title>Bulk Operation</title></head><body><h1>Bulk Operation: Choose Operation</h1>");
    if (bean instanceof BulkEditBean) {
      List<Issue> issues = ((BulkEditBean) bean).getSelectedIssues();
      out.println("<p>" + issues.size() + " issue(s) selected</p><table class=\"issues\">");
      for (Issue issue : issues) {
        out.println("<tr><td>" + StringEscapeUtils.escapeHtml4(issue.getKey()) + "</td><td>" + StringEscapeUtils.escapeHtml4(issue.getSummary()) + "</td></tr>");
      }
      out.println("</table>");
    } else {
      out.println("<p>No issues are selected for a bulk operation.</p>");
    }
    out.println("</body></html>");
  }
}
