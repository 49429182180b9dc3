// Stand-in for the Jira host's web layer: Jetty under /jira with the plug-in's REST resources, actions, servlets and filters.
package host;

import org.dom4j.Element;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.*;

import javax.servlet.*;
import javax.servlet.http.HttpServletRequest;

public class WebHost {
  private static final List<String> FILTER_LOCATIONS = List.of("after-encoding", "before-login", "before-decoration", "before-dispatch");

  /** The server, not started yet. */
  public static Server createServer(PluginHost host, int port) {
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/jira");
    server.setHandler(context);

    // the plug-in's filters by location and weight; the user is known from the login on
    List<Element> filters = new ArrayList<>(host.getModuleElements("servlet-filter"));
    filters.sort(Comparator.comparingInt(WebHost::location).thenComparingInt(e -> Integer.parseInt(e.attributeValue("weight", "100"))));
    FilterHolder userFilter = new FilterHolder(new UserFilter(host.getServices()));
    for (Element e : filters) {
      if (userFilter != null && location(e) > FILTER_LOCATIONS.indexOf("before-login")) {
        context.addFilter(userFilter, "/*", EnumSet.of(DispatcherType.REQUEST));
        userFilter = null;
      }
      EnumSet<DispatcherType> dispatchers = EnumSet.noneOf(DispatcherType.class);
      for (Element d : PluginHost.elements(e, "dispatcher")) dispatchers.add(DispatcherType.valueOf(d.getTextTrim()));
      if (dispatchers.isEmpty()) dispatchers.add(DispatcherType.REQUEST);
      FilterHolder holder = new FilterHolder((Filter) host.getModule(e));
      for (Element pattern : PluginHost.elements(e, "url-pattern")) context.addFilter(holder, pattern.getTextTrim(), dispatchers);
    }
    if (userFilter != null) context.addFilter(userFilter, "/*", EnumSet.of(DispatcherType.REQUEST));

    for (Element e : host.getModuleElements("servlet")) {
      ServletHolder holder = new ServletHolder((Servlet) host.getModule(e));
      for (Element pattern : PluginHost.elements(e, "url-pattern")) context.addServlet(holder, "/plugins/servlet" + pattern.getTextTrim());
    }
    for (Element e : host.getModuleElements("rest")) {
      String path = "/rest/" + e.attributeValue("path").replaceAll("^/|/$", "") + "/" + e.attributeValue("version") + "/*";
      context.addServlet(new ServletHolder(new RestServlet(host, restPackages(host, e))), path);
    }
    // the host's own REST API, as far as it is served
    context.addServlet(new ServletHolder(new RestServlet(host, "host")), "/rest/api/2/*");
    context.addServlet(new ServletHolder(new BulkEditPage()), "/secure/BulkChooseOperation!default.jspa");
    context.addServlet(new ServletHolder(new ActionServlet(host)), "/secure/*");
    context.addServlet(new ServletHolder(new AnonymizeServlet(host)), "/rest/api/2/user/anonymization");
    context.addServlet(new ServletHolder(new StreamsServlet(host)), "/plugins/servlet/streams");
    return server;
  }

  /** The packages that a rest module serves: its package elements, else the package named by the plug-in key. */
  public static String[] restPackages(PluginHost host, Element rest) {
    List<String> r = new ArrayList<>();
    for (Element p : PluginHost.elements(rest, "package")) r.add(p.getTextTrim());
    if (r.isEmpty()) r.add(host.getPluginKey());
    return r.toArray(new String[0]);
  }

  private static int location(Element filter) {
    return FILTER_LOCATIONS.indexOf(filter.attributeValue("location", "before-dispatch"));
  }

  /** Makes the user named by HTTP Basic auth the current user, if the host data holds that user. */
  private static class UserFilter implements Filter {
    private final HostServices myServices;

    UserFilter(HostServices services) {
      myServices = services;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
      String auth = ((HttpServletRequest) request).getHeader("Authorization");
      String user = null;
      if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
        // Only the user name is read here and the password is ignored, unlike Jira, which rejects
        // Basic auth with a wrong password.
        user = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)[0];
      }
      if (user == null || !myServices.setCurrentUser(user)) myServices.setCurrentUser(null);
      try {
        chain.doFilter(request, response);
      } finally {
        myServices.setCurrentUser(null);
      }
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
  }
}
