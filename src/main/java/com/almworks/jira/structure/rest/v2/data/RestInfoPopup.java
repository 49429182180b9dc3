/*
 * JAXB payload describing the app and related plugins: the app version, whether an update is
 * available, optional license info and the cluster node id, plus one RestPluginDetails per plugin
 * with its own license, update flag and RestPluginLinks. All three classes are filled only through
 * their constructors.
 */
package com.almworks.jira.structure.rest.v2.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

@XmlRootElement
public class RestInfoPopup {
  @XmlElement
  public String structureVersion;
  @XmlElement
  public boolean structureUpdateAvailable;
  /**
   * May be null, as its annotation marks; clients must handle a missing license.
   */
  @XmlElement
  @Nullable
  public RestAppLicenseInfo structureLicenseInfo;
  @XmlElement
  public String jiraClusterNodeId;
  @XmlElement
  public List<RestPluginDetails> plugins;

  /**
   * The parameter order differs from the field order: license info comes before the update flag,
   * so take care when adding arguments.
   */
  public RestInfoPopup(String structureVersion, @Nullable RestAppLicenseInfo structureLicenseInfo,
    boolean structureUpdateAvailable, String jiraClusterNodeId, List<RestPluginDetails> plugins)
  {
    this.structureVersion = structureVersion;
    this.structureLicenseInfo = structureLicenseInfo;
    this.structureUpdateAvailable = structureUpdateAvailable;
    this.jiraClusterNodeId = jiraClusterNodeId;
    this.plugins = plugins;
  }

  /**
   * Details for one plugin; licenseInfo may be null just like the app-level license.
   */
  public static class RestPluginDetails {
    @XmlElement
    public String key;
    @XmlElement
    public String name;
    @XmlElement
    public String version;
    @XmlElement
    @Nullable
    public RestAppLicenseInfo licenseInfo;
    @XmlElement
    public boolean updateAvailable;
    @XmlElement
    public RestPluginLinks links;

    /**
     * Stores every argument as passed, with no checks.
     */
    public RestPluginDetails(String key, String name, String version, @Nullable RestAppLicenseInfo licenseInfo, boolean updateAvailable, RestPluginLinks links) {
      this.key = key;
      this.name = name;
      this.version = version;
      this.licenseInfo = licenseInfo;
      this.updateAvailable = updateAvailable;
      this.links = links;
    }
  }

  /**
   * The three link strings for a plugin; each is stored exactly as passed, null included.
   */
  public static class RestPluginLinks {
    @XmlElement
    public String gettingStarted;
    @XmlElement
    public String documentation;
    @XmlElement
    public String tryIt;

    public RestPluginLinks(String gettingStarted, String documentation, String tryIt) {
      this.gettingStarted = gettingStarted;
      this.documentation = documentation;
      this.tryIt = tryIt;
    }
  }
}
