// Stand-in for the Jira host's webwork dispatcher: runs the plug-in's webwork1 actions and renders their Velocity views.
package host;

import com.atlassian.jira.component.ComponentAccessor;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.dom4j.Element;
import webwork.action.Action;
import webwork.action.ActionContext;
import webwork.action.CommandDriven;
import webwork.action.ServletActionContext;
import webwork.util.BeanUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves {@code /secure/[admin/]Alias[!command].jspa}: creates the action by constructor injection, sets the
 * request parameters onto it, executes it and renders the view of its result; a view that is no
 * template is a redirect.
 */
public class ActionServlet extends HttpServlet {
  private static final Pattern ACTION_PATH = Pattern.compile("/(?:admin/)?([^/!]+)(?:!(\\w+))?\\.jspa");

  private final PluginHost myHost;
  /** Action and command elements by alias. */
  private final Map<String, Element> myAliases = new HashMap<>();
  private final VelocityEngine myVelocity = new VelocityEngine();

  public ActionServlet(PluginHost host) {
    myHost = host;
    for (Element webwork : host.getModuleElements("webwork1")) {
      for (Element action : PluginHost.elements(webwork.element("actions"), "action")) {
        myAliases.put(action.attributeValue("alias"), action);
        for (Element command : PluginHost.elements(action, "command")) myAliases.put(command.attributeValue("alias"), command);
      }
    }
    myVelocity.setProperty("resource.loader", "class");
    myVelocity.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
    myVelocity.init();
  }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    Matcher m = ACTION_PATH.matcher(String.valueOf(req.getPathInfo()));
    Element element = m.matches() ? myAliases.get(m.group(1)) : null;
    if (element == null) {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    boolean isCommand = "command".equals(element.getName());
    Element actionElement = isCommand ? element.getParent() : element;
    String command = isCommand ? element.attributeValue("name") : m.group(2);
    ServletActionContext.setContext(req, resp, getServletContext(), m.group(1));
    try {
      Action action = (Action) myHost.create(myHost.loadClass(actionElement.attributeValue("name")));
      BeanUtil.setProperties(ActionContext.getParameters(), action);
      if (command != null && action instanceof CommandDriven) ((CommandDriven) action).setCommand(command);
      String result = action.execute();
      Element view = findView(element, result);
      if (view == null && isCommand) view = findView(actionElement, result);
      if (resp.isCommitted() || Action.NONE.equals(result)) return;
      if (view == null) {
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No view for result " + result);
        return;
      }
      String path = view.getTextTrim();
      if (!path.endsWith(".vm")) {
        resp.sendRedirect(path.startsWith("/") ? req.getContextPath() + path : path);
        return;
      }
      VelocityContext context = new VelocityContext();
      context.put("action", action);
      context.put("i18n", ComponentAccessor.getJiraAuthenticationContext().getI18nHelper());
      context.put("req", req);
      context.put("baseurl", req.getContextPath());
      resp.setContentType("text/html;charset=UTF-8");
      myVelocity.mergeTemplate(path.replaceFirst("^/", ""), "UTF-8", context, resp.getWriter());
    } catch (IOException | ServletException | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new ServletException(e);
    } finally {
      ActionContext.setContext(new ActionContext());
    }
  }

  private static Element findView(Element action, String result) {
    for (Element view : PluginHost.elements(action, "view")) {
      if (view.attributeValue("name").equals(result)) return view;
    }
    return null;
  }
}
