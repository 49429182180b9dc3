// Stand-in for the shared application layer (SAL): resolves i18n keys to texts (declaration only).
package com.atlassian.sal.api.message;

public interface I18nResolver {
  String getText(String key);
}
