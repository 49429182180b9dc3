package com.almworks.structure.commons.issuelink;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;

public class BulkLinkReaderConstants {
  /**
   * Links are read from the host's link manager unless this dark feature asks to read them from
   * the issue index.
   */
  public static final String USE_INDEX_FEATURE = "structure.links.useIndex";

  public static boolean shouldUseLinkManager() {
    return !DarkFeatures.getBoolean(USE_INDEX_FEATURE);
  }
}
