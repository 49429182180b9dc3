// Stand-in for the Jira host: starts the plug-in from its descriptor and serves it over HTTP.
package host;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.InputStream;

public class Main {
  private static final Logger log = LoggerFactory.getLogger(Main.class);

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 2990;
    Document descriptor;
    try (InputStream in = Main.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
      descriptor = new SAXReader().read(in);
    }
    log.info("Loaded plug-in {}", descriptor.getRootElement().attributeValue("key"));

    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);
    server.setHandler(new ServletContextHandler(ServletContextHandler.SESSIONS));
    ((ServletContextHandler) server.getHandler()).setContextPath("/jira");
    server.setStopAtShutdown(true);
    server.start();
    log.info("Ready at http://127.0.0.1:{}/jira", port);
    server.join();
  }
}
