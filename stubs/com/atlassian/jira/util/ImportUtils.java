// Stand-in for the Jira host API: per-thread flag that turns issue notifications off during imports.
package com.atlassian.jira.util;

public final class ImportUtils {
  private static final ThreadLocal<Boolean> ourNotificationsDisabled = ThreadLocal.withInitial(() -> false);

  private ImportUtils() {
  }

  public static boolean isEnableNotifications() {
    return !ourNotificationsDisabled.get();
  }

  public static void setEnableNotifications(boolean enable) {
    ourNotificationsDisabled.set(!enable);
  }
}
