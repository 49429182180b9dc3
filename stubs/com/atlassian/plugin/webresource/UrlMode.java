// Stand-in for the plug-in framework: whether a web resource URL is absolute or relative.
package com.atlassian.plugin.webresource;

public enum UrlMode {
  ABSOLUTE,
  RELATIVE
}
