// Stand-in for the plug-in licensing API (UPM): the licence of the calling plug-in (declaration only).
package com.atlassian.upm.api.license;

import com.atlassian.fugue.Option;
import com.atlassian.upm.api.license.entity.PluginLicense;

public interface PluginLicenseManager {
  /** none when no licence is installed. */
  Option<PluginLicense> getLicense();

  String getPluginKey();
}
