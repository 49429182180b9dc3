// Stand-in for the Jira host: creates the in-memory host services from a JSON data file (host/sample-data.json by default).
package host;

import com.atlassian.jira.util.velocity.DefaultVelocityRequestContextFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class HostServices {
  private static final Logger logger = LoggerFactory.getLogger(HostServices.class);
  public static final String PLUGIN_KEY = "com.almworks.jira.structure";
  public static final String SAMPLE_DATA = "host/sample-data.json";

  private final UserServices myUsers;
  private final JqlSearch mySearch;
  private final HostActiveObjects myActiveObjects;
  private final List<Object> myServices;

  public HostServices(@Nullable Path dataFile) throws IOException {
    JsonNode root;
    try (InputStream in = dataFile != null ? Files.newInputStream(dataFile) : HostServices.class.getClassLoader().getResourceAsStream(SAMPLE_DATA)) {
      if (in == null) throw new FileNotFoundException(SAMPLE_DATA + " is not in the class path");
      root = new ObjectMapper().configure(JsonParser.Feature.ALLOW_COMMENTS, true).readTree(in);
    }
    HostData data = new HostData(root);
    HostI18n i18n = new HostI18n();
    HostEvents events = new HostEvents();
    myUsers = new UserServices(data, i18n);
    ConfigServices config = new ConfigServices(data, myUsers);
    IssueIndex index = new IssueIndex(data, events);
    mySearch = new JqlSearch(data, myUsers, index);
    myActiveObjects = new HostActiveObjects(PLUGIN_KEY);
    HostDateTime dateTime = new HostDateTime(data.myProperties, myUsers);
    myServices = Arrays.asList(i18n, events, myUsers, config, new IssueServices(data, myUsers, config, events, index), mySearch,
      dateTime, dateTime.formatter(), new HostNode(data.myProperties.get("jira.node.id")), myActiveObjects, new HostWeb(config), new DefaultVelocityRequestContextFactory(),
      new HostLicensing(PLUGIN_KEY, data.myProperties.getOrDefault("jira.sid", "HOST-0000-0000-0000")));
    logger.info("Loaded {} users, {} projects, {} issues from {}", data.myUsers.size(), data.myProjects.size(), data.myIssues.size(),
      dataFile != null ? dataFile : SAMPLE_DATA);
  }

  /** The service instances; each serves the host interfaces it implements. */
  @NotNull
  public Collection<Object> all() {
    return Collections.unmodifiableList(myServices);
  }

  /** Sets the user of the current request; false, leaving the request anonymous, if the data holds no such user. */
  public boolean setCurrentUser(@Nullable String userName) {
    return myUsers.setCurrentUser(userName);
  }

  /** Where the plug-in's jql-function modules are registered. */
  @NotNull
  public JqlSearch getJqlSearch() {
    return mySearch;
  }

  /** Where the entities of the plug-in's ao module are migrated. */
  @NotNull
  public HostActiveObjects getActiveObjects() {
    return myActiveObjects;
  }
}
