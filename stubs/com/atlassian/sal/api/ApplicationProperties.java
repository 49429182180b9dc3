// Stand-in for the shared application layer (SAL): properties of the host application (declaration only).
package com.atlassian.sal.api;

public interface ApplicationProperties {
  /** The absolute base URL. */
  String getBaseUrl();

  String getBaseUrl(UrlMode urlMode);

  /** The version of the host application. */
  String getVersion();
}
