package com.almworks.structure.commons.agile;

import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.component.ComponentAccessor;
import org.jetbrains.annotations.Nullable;

public class RankAPIAccessor {
  /**
   * @return the rank service of the agile app, or null if the app isn't there
   */
  @Nullable
  public static RankService getRankService() {
    try {
      return ComponentAccessor.getOSGiComponentInstanceOfType(RankService.class);
    } catch (LinkageError e) {
      return null;
    }
  }
}
