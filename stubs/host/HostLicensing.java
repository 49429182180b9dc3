// Stand-in for the plug-in licensing service (UPM) and the host's licence manager: no licence is installed, ever.
package host;

import com.atlassian.fugue.Option;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

public class HostLicensing implements PluginLicenseManager, JiraLicenseManager {
  private final String myPluginKey;
  private final String myServerId;

  public HostLicensing(String pluginKey, String serverId) {
    myPluginKey = pluginKey;
    myServerId = serverId;
  }

  @Override
  public Option<PluginLicense> getLicense() {
    return Option.none();
  }

  @Override
  public String getPluginKey() {
    return myPluginKey;
  }

  @Override
  public String getServerId() {
    return myServerId;
  }
}
