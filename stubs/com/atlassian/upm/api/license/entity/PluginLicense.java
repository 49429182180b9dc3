// Stand-in for the plug-in licensing API (UPM): an installed plug-in licence (declaration only).
package com.atlassian.upm.api.license.entity;

public interface PluginLicense {
  boolean isValid();
}
