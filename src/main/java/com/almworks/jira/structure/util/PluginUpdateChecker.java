package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Tells whether the app store has a newer version of an installed app than the one installed.
 * The store is asked at the URL of the setting {@code structure.updateChecker.url}, where
 * {@code {key}} stands for the app key; its JSON answer names the latest version in "name".
 * Without the setting no update is ever reported. Answers are kept for a day.
 */
public class PluginUpdateChecker {
  private static final Logger logger = LoggerFactory.getLogger(PluginUpdateChecker.class);
  private static final long CACHE_TIME = TimeUnit.DAYS.toMillis(1);
  private static final int TIMEOUT = 5000;

  private final PluginAccessor myPluginAccessor;
  private final Map<String, LatestVersion> myLatest = new ConcurrentHashMap<>();

  public PluginUpdateChecker(PluginAccessor pluginAccessor) {
    myPluginAccessor = pluginAccessor;
  }

  public boolean isUpdateAvailable(@NotNull String pluginKey) {
    Plugin plugin = myPluginAccessor.getPlugin(pluginKey);
    if (plugin == null) return false;
    String latest = getLatestVersion(pluginKey);
    return latest != null && compareVersions(latest, plugin.getPluginInformation().getVersion()) > 0;
  }

  @Nullable
  private String getLatestVersion(String pluginKey) {
    String urlTemplate = DarkFeatures.getProperty("structure.updateChecker.url");
    if (urlTemplate == null || urlTemplate.isEmpty()) return null;
    long now = System.currentTimeMillis();
    LatestVersion cached = myLatest.get(pluginKey);
    if (cached != null && now - cached.myTime < CACHE_TIME) return cached.myVersion;
    String version = null;
    try {
      URLConnection connection = new URL(urlTemplate.replace("{key}", StructureUtil.encodeURL(pluginKey))).openConnection();
      connection.setConnectTimeout(TIMEOUT);
      connection.setReadTimeout(TIMEOUT);
      try (InputStream in = connection.getInputStream()) {
        Map<String, Object> json = StructureUtil.fromJson(IOUtils.toString(in, StandardCharsets.UTF_8));
        Object name = json == null ? null : json.get("name");
        version = name == null ? null : name.toString();
      }
    } catch (Exception e) {
      logger.debug("cannot check updates of " + pluginKey, e);
    }
    myLatest.put(pluginKey, new LatestVersion(version, now));
    return version;
  }

  /**
   * Compares dotted versions part by part, numbers as numbers: 1.10 is after 1.9.
   */
  static int compareVersions(@NotNull String a, @Nullable String b) {
    if (b == null) return 1;
    String[] pa = a.split("[.\\-]");
    String[] pb = b.split("[.\\-]");
    for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
      String x = i < pa.length ? pa[i] : "0";
      String y = i < pb.length ? pb[i] : "0";
      int c = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
      if (c != 0) return c;
    }
    return 0;
  }

  private static class LatestVersion {
    final String myVersion;
    final long myTime;

    LatestVersion(String version, long time) {
      myVersion = version;
      myTime = time;
    }
  }
}
