package com.almworks.jira.structure.extension.sync.links;

import com.almworks.jira.structure.api.util.StructureUtil;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parameters of the links synchronizer: the link type whose links make parent-child pairs, which
 * end of a link is the child, and the queries (saved filter id above 0, else JQL) that parents and
 * children must match.
 */
public class LinksSyncParams {
  private final long myLinkTypeId;
  private final boolean myChildIsLinkSource;
  private final boolean myUseAllLinks;
  private final boolean myExpandParent;
  private final boolean myExpandChild;
  private final long myParentFilterId;
  private final long myChildFilterId;
  @Nullable
  private final String myParentJql;
  @Nullable
  private final String myChildJql;

  public LinksSyncParams(@NotNull Map<String, ?> parameters) {
    myLinkTypeId = StructureUtil.lv(parameters.get("linkTypeId"), 0);
    myChildIsLinkSource = StructureUtil.getSingleParameterBoolean(parameters, "childIsLinkSource");
    myUseAllLinks = StructureUtil.getSingleParameterBoolean(parameters, "useAllLinks");
    myExpandParent = StructureUtil.getSingleParameterBoolean(parameters, "expandParent");
    myExpandChild = StructureUtil.getSingleParameterBoolean(parameters, "expandChild");
    myParentFilterId = StructureUtil.lv(parameters.get("parentFilterId"), 0);
    myChildFilterId = StructureUtil.lv(parameters.get("childFilterId"), 0);
    myParentJql = StructureUtil.getSingleParameter(parameters, "parentJql");
    myChildJql = StructureUtil.getSingleParameter(parameters, "childJql");
  }

  public long getLinkTypeId() {
    return myLinkTypeId;
  }

  public boolean getChildIsLinkSource() {
    return myChildIsLinkSource;
  }

  /**
   * @return true to take all links of the type, false to follow them from the issues in the structure
   */
  public boolean isUseAllLinks() {
    return myUseAllLinks;
  }

  public boolean isExpandParent() {
    return myExpandParent;
  }

  public boolean isExpandChild() {
    return myExpandChild;
  }

  public long getParentFilterId() {
    return myParentFilterId;
  }

  public long getChildFilterId() {
    return myChildFilterId;
  }

  @Nullable
  public String getParentJql() {
    return myParentJql;
  }

  @Nullable
  public String getChildJql() {
    return myChildJql;
  }
}
