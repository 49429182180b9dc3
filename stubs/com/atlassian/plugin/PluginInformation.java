// Stand-in for the plug-in framework: the information block of a plug-in descriptor.
package com.atlassian.plugin;

public class PluginInformation {
  private String myVersion;

  public String getVersion() {
    return myVersion;
  }

  public void setVersion(String version) {
    myVersion = version;
  }
}
