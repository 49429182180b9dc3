// Stand-in for the shared application layer (SAL): whether a URL is absolute or relative.
package com.atlassian.sal.api;

public enum UrlMode {
  ABSOLUTE,
  RELATIVE
}
