// Stand-in for the Jira host's page services: Velocity templates, web resources, XSRF tokens and the one Soy template the plug-in calls.
package host;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.status.SimpleStatus;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.template.TemplateSource;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

public class HostWeb implements VelocityTemplatingEngine, WebResourceUrlProvider, JiraWebResourceManager, SoyTemplateRenderer, XsrfTokenGenerator {
  private static final Logger logger = LoggerFactory.getLogger(HostWeb.class);

  private final ApplicationProperties myProperties;
  private final VelocityEngine myVelocity = new VelocityEngine();
  private final String myXsrfSecret = UUID.randomUUID().toString();

  public HostWeb(ApplicationProperties properties) {
    myProperties = properties;
    myVelocity.setProperty("resource.loader", "class");
    myVelocity.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
    myVelocity.init();
  }

  /** Renders a template file from the class path. */
  @Override
  public RenderRequest render(TemplateSource source) {
    Map<String, Object> params = new HashMap<>();
    return new RenderRequest() {
      @Override
      public RenderRequest applying(Map<String, Object> parameters) {
        params.putAll(parameters);
        return this;
      }

      @Override
      public String asHtml() {
        StringWriter out = new StringWriter();
        // Only file sources are handled: a fragment source fails this cast, while Jira's engine
        // also renders template fragments.
        String path = ((TemplateSource.File) source).getPath().replaceFirst("^/", "");
        myVelocity.mergeTemplate(path, "UTF-8", new VelocityContext(params), out);
        return out.toString();
      }

      @Override
      public String asPlainText() {
        return asHtml();
      }
    };
  }

  @Override
  public String getStaticPluginResourceUrl(ModuleDescriptor<?> moduleDescriptor, String resourceName, UrlMode urlMode) {
    return getStaticPluginResourceUrl(moduleDescriptor.getCompleteKey(), resourceName, urlMode);
  }

  @Override
  public String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlMode urlMode) {
    com.atlassian.sal.api.UrlMode mode = com.atlassian.sal.api.UrlMode.valueOf(urlMode.name());
    return myProperties.getBaseUrl(mode) + "/download/resources/" + moduleCompleteKey + "/" + resourceName;
  }

  /** The stand-in pages carry no web resources. */
  @Override
  public void requireResource(String moduleCompleteKey) {
    // Only logged here; in Jira a required resource is included in the page being rendered.
    logger.debug("web resource {} required", moduleCompleteKey);
  }

  @Override
  public void requireResourcesForContext(String context) {
    logger.debug("web resource context {} required", context);
  }

  /** Only Jira's status lozenge is known: the status name in a lozenge of its category's colour. */
  @Override
  public String render(String completeModuleKey, String templateName, Map<String, Object> data) throws SoyException {
    Object status = data.get("issueStatus");
    // Any call whose data lacks a status gets this exception, while Jira renders whichever
    // template of the module is named.
    if (!(status instanceof Status)) throw new SoyException("no template " + completeModuleKey + "/" + templateName);
    SimpleStatus s = (SimpleStatus) status;
    String color = s.getStatusCategory() == null ? "default" : s.getStatusCategory().getColorName();
    return "<span class=\"jira-issue-status-lozenge aui-lozenge jira-issue-status-lozenge-" + StringEscapeUtils.escapeHtml(color) + "\">"
      + StringEscapeUtils.escapeHtml(((Status) status).getName()) + "</span>";
  }

  /** One token a user (or anonymous) for the life of this host, derived from a secret of the run. */
  @Override
  public String generateToken(HttpServletRequest request) {
    // The request is not read, while Jira takes the token from the request's cookie and sets one
    // when it is missing.
    return DigestUtils.sha256Hex(myXsrfSecret + ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
  }

  @Override
  public boolean validateToken(HttpServletRequest request, String token) {
    return generateToken(request).equals(token);
  }
}
