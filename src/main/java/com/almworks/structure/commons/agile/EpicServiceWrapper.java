package com.almworks.structure.commons.agile;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * Puts issues into epics: an issue belongs to the epic that links to it by an epic link.
 */
public class EpicServiceWrapper {
  private final IssueLinkManager myLinkManager;
  @Nullable
  private final IssueLinkType myEpicLinkType;

  EpicServiceWrapper(IssueLinkManager linkManager, @Nullable IssueLinkType epicLinkType) {
    myLinkManager = linkManager;
    myEpicLinkType = epicLinkType;
  }

  /**
   * @return whether epics can be changed: the epic link type exists
   */
  public boolean isResolved() {
    return myEpicLinkType != null;
  }

  /**
   * Moves the issues into the epic, or out of their epics if the epic is null.
   */
  public void setEpic(@Nullable ApplicationUser user, @Nullable Issue epic, @NotNull Collection<Issue> issues) throws StructureException {
    if (myEpicLinkType == null) throw StructureErrors.UPDATE_ITEM_FAILED.withMessage("epic link type is not found");
    long linkTypeId = myEpicLinkType.getId();
    try {
      for (Issue issue : issues) {
        for (IssueLink link : myLinkManager.getInwardLinks(issue.getId())) {
          if (link.getLinkTypeId() == linkTypeId) myLinkManager.removeIssueLink(link, user);
        }
        if (epic != null) myLinkManager.createIssueLink(epic.getId(), issue.getId(), linkTypeId, null, user);
      }
    } catch (Exception e) {
      throw StructureErrors.UPDATE_ITEM_FAILED.withMessage("cannot change epic: " + e.getMessage());
    }
  }
}
