package host;

import com.almworks.jira.structure.upgrade.Upgrade001Prepare;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import org.dom4j.Element;
import org.junit.Test;

import javax.ws.rs.Path;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Boots the plug-in from its descriptor as the host does; fails if a component or module cannot be created. */
public class PluginBootTest {
  @Test
  public void bootsFromDescriptor() throws Exception {
    PluginHost host = new PluginHost(new HostServices(null));
    host.start();
    try {
      // the upgrade task is a public component that exports the interface, where SAL finds it
      assertTrue(ComponentAccessor.getComponent(PluginUpgradeTask.class) instanceof Upgrade001Prepare);
      for (ModuleDescriptor<?> descriptor : host.getModuleDescriptors()) descriptor.getModule();
      for (Element rest : host.getModuleElements("rest")) {
        for (Class<?> c : RestServlet.resourceClasses(WebHost.restPackages(host, rest))) {
          if (c.isAnnotationPresent(Path.class)) assertNotNull(host.create(c));
        }
      }
      for (Element webwork : host.getModuleElements("webwork1")) {
        for (Element action : PluginHost.elements(webwork.element("actions"), "action")) {
          assertNotNull(host.create(host.loadClass(action.attributeValue("name"))));
        }
      }
    } finally {
      host.stop();
    }
  }
}
