// Stand-in for the Jira host: starts the plug-in from its descriptor and serves it over HTTP.
package host;

import com.atlassian.jira.config.properties.ApplicationProperties;
import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.file.Paths;

/** Arguments: [port (2990)] [host data file (JSON)]. */
public class Main {
  private static final Logger log = LoggerFactory.getLogger(Main.class);

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 2990;
    String baseUrl = "http://127.0.0.1:" + port + "/jira";
    HostServices services = new HostServices(args.length > 1 ? Paths.get(args[1]) : null);
    for (Object service : services.all()) {
      if (service instanceof ApplicationProperties) ((ApplicationProperties) service).setString("jira.baseurl", baseUrl);
    }
    PluginHost host = new PluginHost(services);
    host.start();
    Server server = WebHost.createServer(host, port);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        server.stop();
      } catch (Exception e) {
        log.warn("Stopping the server failed", e);
      }
      host.stop();
    }));
    try {
      server.start();
    } catch (Exception e) {
      log.error("Cannot start the server", e);
      System.exit(1);
    }
    // Printed, not logged: under exec:java the logging belongs to Maven's JVM.
    System.out.println("Ready at " + baseUrl);
    server.join();
  }
}
