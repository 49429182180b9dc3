// Stand-in for the plug-in framework: the information block of a plug-in descriptor.
package com.atlassian.plugin;

import java.util.HashMap;
import java.util.Map;

public class PluginInformation {
  private String myVersion;
  private final Map<String, String> myParameters = new HashMap<>();

  public String getVersion() {
    return myVersion;
  }

  public void setVersion(String version) {
    myVersion = version;
  }

  /** The <param> elements of <plugin-info>; mutable, filled by the host. */
  public Map<String, String> getParameters() {
    return myParameters;
  }
}
