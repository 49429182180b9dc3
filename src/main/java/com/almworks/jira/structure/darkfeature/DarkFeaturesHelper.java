/*
 * Gathers configuration keys whose names begin with one of four fixed prefixes, from both the Jira
 * application properties and the JVM system properties, and can write or bulk-restore them in the
 * application properties. listKeys merges both sources for each prefix and then drops keys that
 * isSystemKey matches, so license, profiler, config and ":build" keys are never reported.
 * restoreValues relies on that list to decide what to clear before it writes a snapshot back. Each
 * application-properties call is wrapped so that a missing component or a linkage failure only
 * logs a warning and never reaches the caller.
 */
package com.almworks.jira.structure.darkfeature;

import com.almworks.jira.structure.api.util.JiraComponents;
import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DarkFeaturesHelper {
  private static final Logger logger = LoggerFactory.getLogger(DarkFeaturesHelper.class);
  /**
   * The prefixes begin with four different characters, so no key can match two of them and the
   * per-prefix streams in listKeys never produce the same key twice.
   */
  private static final String[] DARK_FEATURE_PREFIXES = new String[]{"com.almworks.", "almworks.", "structure.", "testy."};
  /**
   * Matches, for example, "com.almworks.structure.license" and
   * "com.almworks.structure.x.license.y", but not "com.almworks.structure.licenses".
   */
  private static final Pattern LICENSE_KEYS = Pattern.compile("com\\.almworks\\.structure(?:\\.[a-zA-Z0-9_+-]+)?\\.license(?:\\..+)?");
  private static final Pattern YOURKIT_KEYS = Pattern.compile("com\\.almworks\\.atlas-yourkit(?:\\..+)?");

  public static List<String> listKeys() {
    return Arrays.stream(DARK_FEATURE_PREFIXES)
      .flatMap(DarkFeaturesHelper::listKeys).collect(Collectors.toList());
  }

  @NotNull
  private static Stream<String> listKeys(@NotNull String prefix) {
    // A set is used because a key found both in application properties and in system properties
    // must appear only once.
    Set<String> propertyNames = new HashSet<>();
    try {
      ApplicationProperties applicationProperties = JiraComponents.getApplicationProperties();
      if (applicationProperties != null) {
        propertyNames.addAll(applicationProperties.getStringsWithPrefix(prefix));
      }
    } catch (LinkageError | Exception e) {
      logger.warn("Failed to list features in application properties", e);
    }

    // System properties are read even if the application-properties lookup failed, so at least
    // JVM-level keys are still listed.
    for (String propertyName : System.getProperties().stringPropertyNames()) {
      if (propertyName.startsWith(prefix)) {
        propertyNames.add(propertyName);
      }
    }
    // System keys are removed last, after both sources have been merged.
    return propertyNames.stream().filter(key -> !isSystemKey(key));
  }

  public static boolean isSystemKey(@NotNull String key) {
    return LICENSE_KEYS.matcher(key).matches() ||
      YOURKIT_KEYS.matcher(key).matches() ||
      key.startsWith("com.almworks.jira.structure.config.") ||
      key.endsWith(":build");
  }

  public static boolean hasFeaturePrefix(@NotNull String key) {
    // For example, "structure.foo" returns true, while "jira.structure.foo" returns false because
    // the prefix must be at the very start.
    return Arrays.stream(DARK_FEATURE_PREFIXES).anyMatch(key::startsWith);
  }

  public static void setValue(@NotNull String propertyName, @Nullable String value) {
    try {
      ApplicationProperties applicationProperties = JiraComponents.getApplicationProperties();
      if (applicationProperties != null) {
        applicationProperties.setString(propertyName, value);
      }
    } catch (LinkageError | Exception e) {
      logger.warn("Failed to set feature value to application properties", e);
    }
  }

  /**
   * Makes the application properties match the snapshot: keys that listKeys reports but the
   * snapshot lacks are cleared, then every snapshot entry is written. An exception part way
   * through is only logged, so the stored values can be left half restored.
   */
  public static void restoreValues(@NotNull Map<String, String> properties) {
    try {
      ApplicationProperties applicationProperties = JiraComponents.getApplicationProperties();
      if (applicationProperties != null) {
        // remove features absent in snapshot
        for (String key : listKeys()) {
          if (!properties.containsKey(key)) {
            String oldValue = applicationProperties.getString(key);
            // A key that is present only as a system property has no stored value here, so it is
            // skipped rather than written as null.
            if (oldValue != null && !oldValue.isEmpty()) {
              applicationProperties.setString(key, null);
            }
          }
        }
        // restore features from snapshot
        for (Map.Entry<String, String> entry : properties.entrySet()) {
          applicationProperties.setString(entry.getKey(), entry.getValue());
        }
      }
    } catch (LinkageError | Exception e) {
      logger.warn("Failed to restore feature values to application properties", e);
    }
  }
}
