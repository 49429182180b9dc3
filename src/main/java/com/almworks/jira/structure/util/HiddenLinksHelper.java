/*
 * Decides which issue link types are hidden from users. A link type is internal when it is the
 * sub-task type or the epic link type reported by GreenHopperIntegration. A system link type that
 * is not internal is hidden, and this applies only while the dark feature flag is on. Non-system
 * types always stay visible, and internal ones never are.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HiddenLinksHelper {
  /**
   * The dark feature flag is read through a lazy reference on first use, not at construction.
   */
  private final StrongLazyReference<Boolean> myHiddenLinksEnabled = StrongLazyReference.create(() -> DarkFeatures.getBoolean("structure.feature.hiddenLinks.enabled"));
  private final IssueLinkTypeManager myLinkTypeManager;
  private final GreenHopperIntegration myGhIntegration;


  public HiddenLinksHelper(IssueLinkTypeManager linkTypeManager, GreenHopperIntegration ghIntegration) {
    myLinkTypeManager = linkTypeManager;
    myGhIntegration = ghIntegration;
  }

  /**
   * @return system link types hidden from users, or an empty list if hidden links are disabled via dark feature.
   *  Sub-task and epic link types are not included in this list.
   */
  @NotNull
  public List<IssueLinkType> getHiddenLinkTypes() {
    // When the flag is off, an empty list is returned without querying link types.
    return isHiddenLinksDisabled() ? Collections.emptyList() : myLinkTypeManager.getIssueLinkTypes(false)
      .stream()
      .filter(this::isHiddenLinkType)
      .collect(Collectors.toList());
  }

  public boolean isInternalLinkType(@NotNull IssueLinkType link) {
    if (link.isSubTaskLinkType()) {
      return true;
    }
    // When no epic link type id is available, only sub-task types count as internal.
    Long epicLinkTypeId = JiraFunc.LINKTYPE_ID.la(myGhIntegration.getEpicLinkType());
    return epicLinkTypeId != null && epicLinkTypeId.equals(link.getId());
  }

  public boolean isHiddenLinkType(@NotNull IssueLinkType linkType) {
    return linkType.isSystemLinkType() && !isInternalLinkType(linkType);
  }

  public boolean isHiddenLinksDisabled() {
    return !myHiddenLinksEnabled.get();
  }

  /**
   * Null gives false, and a non-system type gives true. A sub-task or epic type gives false. Any
   * other system type is visible only while hidden links are disabled.
   */
  public boolean isLinkTypeVisibleToUsers(@Nullable IssueLinkType linkType) {
    if (linkType == null) {
      return false;
    }
    if (!linkType.isSystemLinkType()) {
      return true;
    }

    //noinspection RedundantIfStatement
    if (isInternalLinkType(linkType)) {
      return false;
    }

    return isHiddenLinksDisabled();
  }
}
