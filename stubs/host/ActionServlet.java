// Stand-in for the Jira host's webwork dispatcher: runs the plug-in's webwork1 actions and renders their Velocity views.
package host;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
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
import java.lang.reflect.Method;
import java.util.Arrays;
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
 * template is a redirect. As the host does, it refuses an HTTP method the command's or action's
 * {@code @SupportedMethods} leaves out, and gives "securitybreach" to a {@code @RequiresXsrfCheck}
 * command without a valid {@code atl_token}.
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
      Method method = commandMethod(action.getClass(), command);
      SupportedMethods supported = method != null && method.isAnnotationPresent(SupportedMethods.class)
        ? method.getAnnotation(SupportedMethods.class) : action.getClass().getAnnotation(SupportedMethods.class);
      if (supported != null && Arrays.stream(supported.value()).noneMatch(rm -> rm.name().equalsIgnoreCase(req.getMethod()))) {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        return;
      }
      boolean xsrfRequired = action.getClass().isAnnotationPresent(RequiresXsrfCheck.class)
        || method != null && method.isAnnotationPresent(RequiresXsrfCheck.class);
      String token = req.getParameter("atl_token");
      String result = xsrfRequired && (token == null || !myHost.getComponent(XsrfTokenGenerator.class).validateToken(req, token))
        ? "securitybreach" : action.execute();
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
      // Only the action, the I18n helper, the request and the base URL reach the template; the
      // host's own Velocity context puts many more helper objects into it, and a view that relies
      // on one of those cannot be rendered by this stub.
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

  /** The method that webwork runs for the command: doExecute without one, else do + Command. */
  private static Method commandMethod(Class<?> type, String command) {
    String name = command == null ? "doExecute" : "do" + Character.toUpperCase(command.charAt(0)) + command.substring(1);
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        return c.getDeclaredMethod(name);
      } catch (NoSuchMethodException e) {
        // look in the superclass
      }
    }
    return null;
  }

  private static Element findView(Element action, String result) {
    for (Element view : PluginHost.elements(action, "view")) {
      if (view.attributeValue("name").equals(result)) return view;
    }
    return null;
  }
}
