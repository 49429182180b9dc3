package host;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.structure.AOBasedStructureManager;
import com.almworks.jira.structure.structure.StructureBean;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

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
    return send(method, path, user, json, HttpResponse.BodyHandlers.ofString());
  }

  /** As {@link #request}, with the body read by the handler. */
  public static <T> HttpResponse<T> send(String method, String path, String user, String json, HttpResponse.BodyHandler<T> body) {
    host();
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(ourBaseUrl + path))
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    if (json != null) b.header("Content-Type", "application/json");
    b.header("Accept", "application/json");
    if (user != null) {
      b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
    }
    try {
      return ourClient.send(b.build(), body);
    } catch (Exception e) {
      throw new IllegalStateException(method + " " + path, e);
    }
  }

  /** Runs the code as the user and gives its result; a StructureException is the cause of an IllegalStateException. */
  public static <T> T as(String user, CallableE<T, StructureException> code) {
    Object[] r = new Object[1];
    asUser(user, () -> {
      try {
        r[0] = code.call();
      } catch (StructureException e) {
        throw new IllegalStateException(e);
      }
    });
    @SuppressWarnings("unchecked") T t = (T) r[0];
    return t;
  }

  /** A bean of a new structure with a name of its own and the rules. */
  public static StructureBean structureBean(PermissionRule... rules) {
    StructureBean bean = new StructureBean();
    bean.setName("s-" + UUID.randomUUID());
    bean.setPermissions(Arrays.asList(rules));
    return bean;
  }

  /** Creates a structure owned by the user, seen by no one else; its id. */
  public static long createStructure(String owner) {
    return as(owner, () -> component(AOBasedStructureManager.class).createStructure(structureBean())).getId();
  }

  /** Adds the issues as rows at the top of the structure, as the user; each ">" before a key puts it a level deeper. */
  public static void addIssues(String user, long structureId, String... issueKeys) {
    ItemForestBuilderImpl forest = new ItemForestBuilderImpl();
    int depth = 0;
    for (String key : issueKeys) {
      String k = key.replace(">", "");
      for (; depth < key.length() - k.length(); depth++) forest.nextLevel();
      for (; depth > key.length() - k.length(); depth--) forest.prevLevel();
      forest.nextRow(CoreIdentities.issue(component(IssueManager.class).getIssueObject(k).getId()));
    }
    asUser(user, () -> {
      try {
        component(ForestService.class).getForestSource(ForestSpec.structure(structureId)).apply(new ForestAction.Add(forest.build(), 0, 0, 0));
      } catch (StructureException e) {
        throw new IllegalStateException(e);
      }
    });
  }

  /**
   * Creates an OPS task as admin, or a sub-task of the parent if given, with the values of fields by id ("summary",
   * "labels", "customfield_10000"...) in pairs; its id.
   */
  public static long createIssue(Long parentId, String... fieldValues) {
    IssueService service = component(IssueService.class);
    long[] id = new long[1];
    asUser("admin", () -> {
      ApplicationUser admin = component(JiraAuthenticationContext.class).getLoggedInUser();
      IssueInputParameters input = fieldValues(service.newIssueInputParameters().setProjectId(10001L)
        .setIssueTypeId(parentId == null ? "10002" : "10003").setReporterId("admin"), fieldValues);
      IssueService.CreateValidationResult valid = parentId == null ? service.validateCreate(admin, input)
        : service.validateSubTaskCreate(admin, parentId, input);
      if (!valid.isValid()) throw new IllegalStateException(valid.getErrorCollection().toString());
      id[0] = service.create(admin, valid).getIssue().getId();
    });
    return id[0];
  }

  /** Changes fields of the issue as admin, values of fields by id in pairs. */
  public static void updateIssue(long issueId, String... fieldValues) {
    IssueService service = component(IssueService.class);
    asUser("admin", () -> {
      ApplicationUser admin = component(JiraAuthenticationContext.class).getLoggedInUser();
      IssueService.UpdateValidationResult valid = service.validateUpdate(admin, issueId, fieldValues(service.newIssueInputParameters(), fieldValues));
      if (!valid.isValid()) throw new IllegalStateException(valid.getErrorCollection().toString());
      service.update(admin, valid);
    });
  }

  private static IssueInputParameters fieldValues(IssueInputParameters input, String... fieldValues) {
    for (int i = 0; i < fieldValues.length; i += 2) input.addCustomFieldValue(fieldValues[i], fieldValues[i + 1]);
    return input;
  }

  public static HttpResponse<String> get(String path, String user) {
    return request("GET", path, user, null);
  }
}
