// Stand-in for the Jira host's user anonymization (system admins only): preview (GET) and run (POST) of the plug-in's handler modules.
package host;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.user.anonymize.UserAnonymizationFinishedEvent;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.AnonymizationHandler;
import com.atlassian.jira.user.anonymize.OwnershipTransferHandler;
import com.atlassian.jira.user.anonymize.OwnershipTransferParameter;
import com.atlassian.jira.user.anonymize.UserAnonymizationParameter;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import org.codehaus.jackson.map.ObjectMapper;
import org.dom4j.Element;

import java.io.IOException;
import java.util.*;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET {@code ?userKey=} lists what the handlers would remove or transfer; POST {@code ?userKey=&newOwnerKey=} first has
 * the ownership transfer handlers give the user's shared data to the new owner, then the anonymization handlers delete
 * the rest, and tells the plug-in that the anonymization is finished.
 */
public class AnonymizeServlet extends HttpServlet {
  private final PluginHost myHost;

  public AnonymizeServlet(PluginHost host) {
    myHost = host;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    ApplicationUser user = user(req, resp, "userKey");
    if (user == null) return;
    I18nHelper i18n = myHost.getComponent(I18nHelper.class);
    List<Map<String, Object>> entities = new ArrayList<>();
    for (AnonymizationHandler<Object> handler : handlers()) {
      for (AffectedEntity e : handler.getAffectedEntities(parameter(handler, user.getKey(), null))) {
        Map<String, Object> entity = new LinkedHashMap<>();
        entity.put("type", e.getType());
        entity.put("description", i18n.getText(e.getDescriptionKey(), e.getNumberOfOccurrences()));
        entity.put("uri", e.getUri());
        entity.put("uriDisplayName", e.getUriDisplayNameKey() == null ? null : i18n.getText(e.getUriDisplayNameKey()));
        entities.add(entity);
      }
    }
    write(resp, Map.of("userKey", user.getKey(), "affectedEntities", entities));
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    ApplicationUser user = user(req, resp, "userKey");
    ApplicationUser newOwner = user == null ? null : user(req, resp, "newOwnerKey");
    if (newOwner == null) return;
    List<String> errors = new ArrayList<>();
    for (AnonymizationHandler<Object> handler : handlers()) {
      errors.addAll(handler.update(parameter(handler, user.getKey(), newOwner.getKey())).getErrorCollection().getErrorMessages());
    }
    myHost.getComponent(EventPublisher.class).publish(new UserAnonymizationFinishedEvent(user.getKey(), user.getName(), user.getKey(), user.getName()));
    write(resp, Map.of("userKey", user.getKey(), "errorMessages", errors));
  }

  /** The user the parameter names; null after an error answer to a caller who is no system admin, or to a wrong key. */
  private ApplicationUser user(HttpServletRequest req, HttpServletResponse resp, String parameter) throws IOException {
    ApplicationUser caller = myHost.getComponent(JiraAuthenticationContext.class).getLoggedInUser();
    if (caller == null || !myHost.getComponent(GlobalPermissionManager.class).hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, caller)) {
      resp.sendError(caller == null ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_FORBIDDEN);
      return null;
    }
    ApplicationUser user = myHost.getComponent(UserManager.class).getUserByKey(req.getParameter(parameter));
    if (user == null) resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "no user with the " + parameter);
    return user;
  }

  /** The handler modules in the host's order: ownership transfer first, then anonymization. */
  @SuppressWarnings("unchecked")
  private List<AnonymizationHandler<Object>> handlers() {
    List<AnonymizationHandler<Object>> r = new ArrayList<>();
    for (String kind : List.of("ownership-transfer-handler", "user-anonymization-handler")) {
      for (Element e : myHost.getModuleElements(kind)) r.add((AnonymizationHandler<Object>) myHost.getModule(e));
    }
    return r;
  }

  private static Object parameter(Object handler, String userKey, String newOwnerKey) {
    return handler instanceof OwnershipTransferHandler
      ? new OwnershipTransferParameter(userKey, newOwnerKey) : new UserAnonymizationParameter(userKey);
  }

  private static void write(HttpServletResponse resp, Object value) throws IOException {
    resp.setContentType("application/json;charset=UTF-8");
    new ObjectMapper().writeValue(resp.getWriter(), value);
  }
}
