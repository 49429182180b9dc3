package com.almworks.jira.structure.extension.generator;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.issuelink.LinkDirection;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the generators that follow issue links share: their parameters (link type and direction),
 * and the changes of links that moving an issue between linked issues means. With direction
 * OUTWARD the linked issues are the destinations of links from the issue at the higher level.
 */
public class IssueLinksSupport {
  public static final String LINK_TYPE_PARAM = "linkTypeId";
  public static final String DIRECTION_PARAM = "direction";

  private final IssueLinkManager myLinkManager;
  private final IssueLinkTypeManager myLinkTypeManager;
  private final ApplicationProperties myApplicationProperties;
  private final StructurePluginHelper myHelper;

  public IssueLinksSupport(IssueLinkManager linkManager, IssueLinkTypeManager linkTypeManager,
    ApplicationProperties applicationProperties, StructurePluginHelper helper)
  {
    myLinkManager = linkManager;
    myLinkTypeManager = linkTypeManager;
    myApplicationProperties = applicationProperties;
    myHelper = helper;
  }

  @Nullable
  public static Long getLinkTypeId(@NotNull Map<String, Object> parameters) {
    return StructureUtil.getSingleParameterLong(parameters, LINK_TYPE_PARAM);
  }

  /**
   * @return the direction; OUTWARD if the parameter is missing or unknown
   */
  @NotNull
  public static LinkDirection getDirection(@NotNull Map<String, Object> parameters) {
    String direction = StructureUtil.getSingleParameter(parameters, DIRECTION_PARAM);
    for (LinkDirection d : LinkDirection.values()) {
      if (d.name().equalsIgnoreCase(direction)) return d;
    }
    return LinkDirection.OUTWARD;
  }

  public boolean isLinkSystemEnabled() {
    return myApplicationProperties.getOption("jira.option.issuelinking");
  }

  @Nullable
  public IssueLinkType getIssueLinkTypeOrNull(@Nullable Long linkTypeId) {
    return linkTypeId == null ? null : myLinkTypeManager.getIssueLinkType(linkTypeId);
  }

  @Nullable
  public IssueLinkType getIssueLinkTypeOrNull(@NotNull Map<String, Object> parameters) {
    return getIssueLinkTypeOrNull(getLinkTypeId(parameters));
  }

  /**
   * A new generator follows the first link type that is not a system one, outward.
   */
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) {
    myLinkTypeManager.getIssueLinkTypes(true).stream().findFirst().ifPresent(type -> form.put(LINK_TYPE_PARAM, type.getId()));
    form.put(DIRECTION_PARAM, LinkDirection.OUTWARD.name().toLowerCase());
  }

  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) {
    form.put(LINK_TYPE_PARAM, getLinkTypeId(parameters));
    form.put(DIRECTION_PARAM, getDirection(parameters).name().toLowerCase());
  }

  @NotNull
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    Map<String, Object> parameters = new HashMap<>();
    IssueLinkType linkType = getIssueLinkTypeOrNull(form);
    if (linkType == null) {
      errors.addError(LINK_TYPE_PARAM, myHelper.getI18n().getText("s.ext.gen.links.error.no-link-type"));
    } else {
      parameters.put(LINK_TYPE_PARAM, linkType.getId());
    }
    parameters.put(DIRECTION_PARAM, getDirection(form).name().toLowerCase());
    return parameters;
  }

  public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
    IssueLinkType linkType = getIssueLinkTypeOrNull(parameters);
    summaryParameters.put("linkType", linkType == null ? "?" : linkType.getName());
    summaryParameters.put(DIRECTION_PARAM, myHelper.getI18n().getText("s.ext.gen.links.direction." + getDirection(parameters).name().toLowerCase()));
  }

  /**
   * @return the id of the issue of the row, which the current user may link
   * @throws YieldOrBlockException if the row is not an issue (yield) or the issue cannot be linked (block)
   */
  public long getLinkableIssueId(@NotNull StructureRow row) {
    if (!CoreIdentities.isIssue(row.getItemId())) {
      throw new YieldOrBlockException(true, "s.ext.gen.links.block.not-an-issue");
    }
    Issue issue = row.getItem(Issue.class);
    if (issue == null || issue.getId() == null) {
      throw new YieldOrBlockException(false, "s.ext.gen.block.no-issue");
    }
    if (!myHelper.isIssueEditable(issue, StructureAuth.getUser())) {
      throw new YieldOrBlockException(false, "s.ext.gen.links.block.not-editable", issue.getKey());
    }
    return issue.getId();
  }

  /**
   * Answers the context with the effect of moving the issue from under one linked issue to under
   * another: the link to the first is removed and a link to the second is made. An id of 0 stands
   * for no issue on that side.
   *
   * @param removeAllLinks remove all links of the type of the issue to issues at the higher level
   */
  public void handleAction(long issueId, long fromId, long toId, boolean removeAllLinks, long linkTypeId,
    @NotNull LinkDirection direction, @NotNull StructureGenerator.HandlingContext context)
  {
    if (fromId == toId && !removeAllLinks) {
      context.effect(com.almworks.structure.commons.util.EmptyEffect.INSTANCE, null);
      return;
    }
    if (toId != 0 && direction.isAny()) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.links.block.any-direction"));
      return;
    }
    List<IssueLink> removed = new ArrayList<>();
    for (IssueLink link : getLinksToParents(issueId, linkTypeId, direction)) {
      long parent = parentOf(link, issueId);
      if (parent != toId && (removeAllLinks || parent == fromId)) removed.add(link);
    }
    boolean create = toId != 0 && getLinksToParents(issueId, linkTypeId, direction).stream().noneMatch(l -> parentOf(l, issueId) == toId);
    ApplicationUser user = StructureAuth.getUser();
    context.effect(effectContext -> effectContext.effect(
      StructureUtil.getTextInCurrentUserLocale("s.ext.gen.links.effect", removed.size(), create ? 1 : 0),
      () -> {
        try {
          for (IssueLink link : removed) {
            myLinkManager.removeIssueLink(link, user);
          }
          if (create) {
            boolean outward = direction.includesOutward();
            myLinkManager.createIssueLink(outward ? toId : issueId, outward ? issueId : toId, linkTypeId, null, user);
          }
        } catch (RuntimeException e) {
          throw StructureErrors.UPDATE_ITEM_FAILED.withMessage(e.getMessage());
        }
      }), null);
  }

  /**
   * @return the links of the type that make the issue a child of another issue
   */
  private List<IssueLink> getLinksToParents(long issueId, long linkTypeId, LinkDirection direction) {
    List<IssueLink> r = new ArrayList<>();
    if (direction.includesOutward()) r.addAll(myLinkManager.getInwardLinks(issueId));
    if (direction.includesInward()) r.addAll(myLinkManager.getOutwardLinks(issueId));
    r.removeIf(link -> !Objects.equals(link.getLinkTypeId(), linkTypeId));
    return r;
  }

  private static long parentOf(IssueLink link, long issueId) {
    return Objects.equals(link.getSourceId(), issueId) ? StructureUtil.nnl(link.getDestinationId()) : StructureUtil.nnl(link.getSourceId());
  }

  /**
   * The row cannot take part in a change of links: another generator may handle it (yield), or the
   * action is not possible (block).
   */
  public static class YieldOrBlockException extends RuntimeException {
    private final boolean myYield;
    private final Object[] myArguments;

    YieldOrBlockException(boolean yield, String messageKey, Object... arguments) {
      super(messageKey);
      myYield = yield;
      myArguments = arguments;
    }

    public void yieldOrBlock(@NotNull StructureGenerator.HandlingContext context) {
      String message = StructureUtil.getTextInCurrentUserLocale(getMessage(), myArguments);
      if (myYield) {
        context.yield(message);
      } else {
        context.block(message);
      }
    }
  }
}
