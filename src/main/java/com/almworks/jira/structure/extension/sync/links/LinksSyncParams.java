package com.almworks.jira.structure.extension.sync.links;

import com.almworks.jira.structure.api.util.StructureUtil;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parameters of the links synchronizer: the link type whose links make parent-child pairs, which
 * end of a link is the child, and the queries (saved filter id above 0, else JQL) that parents and
 * children must match, and which way changes go: from the links to the structure, from the structure
 * to the links, or both.
 */
public class LinksSyncParams {
  private final long myLinkTypeId;
  private final boolean myChildIsLinkSource;
  private final boolean myUseAllLinks;
  private final boolean myExpandParent;
  private final boolean myExpandChild;
  private final boolean myLinksToStructure;
  private final boolean myStructureToLinks;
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
    myLinksToStructure = StructureUtil.getSingleParameterBoolean(parameters, "linksToStructure");
    myStructureToLinks = StructureUtil.getSingleParameterBoolean(parameters, "structureToLinks");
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

  /**
   * @return true if rows are moved and added to follow the links
   */
  public boolean isLinksToStructure() {
    return myLinksToStructure;
  }

  /**
   * @return true if links are created and removed to follow the rows
   */
  public boolean isStructureToLinks() {
    return myStructureToLinks;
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
