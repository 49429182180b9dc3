package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.extension.license.LicenseData;
import org.jetbrains.annotations.NotNull;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class LicenseUtil {
  /**
   * How long before the end a licence or its maintenance counts as ending soon.
   */
  public static final long EXPIRING_SOON = TimeUnit.DAYS.toMillis(30);

  /**
   * @return whether the licence ends within {@link #EXPIRING_SOON} of now, or has ended
   */
  public static boolean isExpiringSoon(@NotNull LicenseData license, long now) {
    return license.hasExpiration() && license.getExpirationTimestamp() - now <= EXPIRING_SOON;
  }

  /**
   * @return whether the maintenance of the licence ends within {@link #EXPIRING_SOON} of now, or has ended
   */
  public static boolean isMaintenanceExpiringSoon(@NotNull LicenseData license, long now) {
    return license.hasMaintenanceExpiration() && license.getMaintenanceExpirationDate() - now <= EXPIRING_SOON;
  }

  @NotNull
  public static String formatDate(long date, @NotNull Locale locale) {
    return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(new Date(date));
  }
}
