package host;

import com.atlassian.jira.config.properties.ApplicationProperties;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The plug-in booted once per test run in the stand-in host with its sample data, served on a free port. */
public final class RunningHost {
  private static PluginHost ourHost;
  private static String ourBaseUrl;
  private static final HttpClient ourClient = HttpClient.newHttpClient();

  private RunningHost() {
  }

  public static synchronized PluginHost host() {
    if (ourHost == null) {
      try {
        HostServices services = new HostServices(null);
        PluginHost host = new PluginHost(services);
        host.start();
        Server server = WebHost.createServer(host, 0);
        server.start();
        ourBaseUrl = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/jira";
        host.getComponent(ApplicationProperties.class).setString("jira.baseurl", ourBaseUrl);
        ourHost = host;
      } catch (Exception e) {
        throw new IllegalStateException("the plug-in did not boot", e);
      }
    }
    return ourHost;
  }

  public static <T> T component(Class<T> type) {
    return host().getComponent(type);
  }

  /** Runs the code as the given user of the host data (null for anonymous), as a request would. */
  public static void asUser(String userName, Runnable code) {
    host().getServices().setCurrentUser(userName);
    try {
      code.run();
    } finally {
      host().getServices().setCurrentUser(null);
    }
  }

  /** Sends a request under /jira as the given user (null for anonymous); JSON body if given. */
  public static HttpResponse<String> request(String method, String path, String user, String json) {
    host();
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(ourBaseUrl + path))
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    if (json != null) b.header("Content-Type", "application/json");
    b.header("Accept", "application/json");
    if (user != null) {
      b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
    }
    try {
      return ourClient.send(b.build(), HttpResponse.BodyHandlers.ofString());
    } catch (Exception e) {
      throw new IllegalStateException(method + " " + path, e);
    }
  }

  public static HttpResponse<String> get(String path, String user) {
    return request("GET", path, user, null);
  }
}
