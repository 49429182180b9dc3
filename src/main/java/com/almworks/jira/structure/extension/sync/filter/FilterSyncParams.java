package com.almworks.jira.structure.extension.sync.filter;

import com.almworks.jira.structure.api.util.StructureUtil;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parameters of the filter synchronizer: the saved filter (id above 0) or the JQL whose issues go
 * into the structure.
 */
public class FilterSyncParams {
  private final long myFilterId;
  @Nullable
  private final String myJql;

  public FilterSyncParams(@NotNull Map<String, Object> parameters) {
    myFilterId = StructureUtil.lv(parameters.get("filterId"), 0);
    myJql = StructureUtil.getSingleParameter(parameters, "jql");
  }

  public long getFilterId() {
    return myFilterId;
  }

  @Nullable
  public String getJql() {
    return myJql;
  }
}
