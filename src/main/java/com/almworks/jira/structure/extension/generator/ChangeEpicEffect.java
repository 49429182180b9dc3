/*
 * Applies a change of a task's epic through the agile epic service. It adds, moves or removes the
 * epic link. apply runs its checks in a fixed order: agile setup first, then the task, then the
 * target epic, then permissions. Missing setup or an unsuitable issue yields; a missing issue or a
 * permission error blocks. Only after all checks pass does it register a deferred setEpic call
 * with a message matching the kind of change. When a task object is supplied, the task counts as
 * newly created, so only validation runs and an empty effect is applied.
 */
package com.almworks.jira.structure.extension.generator;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.agile.EpicServiceWrapper;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.util.EmptyEffect;
import com.atlassian.jira.issue.Issue;

import java.util.Collections;

public class ChangeEpicEffect implements ActionEffect {
  private final GreenHopperIntegration myIntegration;
  private final ItemResolver myItemResolver;
  private final long myTaskId;

  // myTask is also used to check whether this is a newly created issue which cannot have any epic links yet
  private final Issue myTask;
  /**
   * A positive value is the target epic's id; zero or less means the task's epic is removed.
   */
  private final long myEpicId;

  public ChangeEpicEffect(GreenHopperIntegration integration, ItemResolver itemResolver, long taskId, Issue task, long epicId) {
    myIntegration = integration;
    myItemResolver = itemResolver;
    myTaskId = taskId;
    myTask = task;
    myEpicId = epicId;
  }

  @Override
  public void apply(StructureGenerator.EffectContext context) {
    EpicServiceWrapper wrapper = myIntegration.getEpicServiceWrapper();
    if (!wrapper.isResolved()) {
      context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.block.no-epic-service"));
      return;
    }
    // Null when no epic link type is configured; the id is needed below to find the task's current
    // epic.
    Long epicLinkTypeId = JiraFunc.LINKTYPE_ID.la(myIntegration.getEpicLinkType());
    if (epicLinkTypeId == null) {
      context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.block.no-epic-link-type"));
      return;
    }
    String epicIssueTypeId = JiraFunc.ISSUETYPE_ID.la(myIntegration.getEpicIssueType());
    if (epicIssueTypeId == null) {
      context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.block.no-epic-issue-type"));
      return;
    }

    // A supplied task object is used as is; otherwise the task is resolved by id.
    Issue task = myTask != null ? myTask : myItemResolver.resolveItem(CoreIdentities.issue(myTaskId), Issue.class);
    if (task == null) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
      return;
    }
    // Sub-tasks and epics themselves are not given an epic here, so the effect yields for them.
    if (task.isSubTask()) {
      context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.block.sub-task"));
      return;
    }
    if (epicIssueTypeId.equals(task.getIssueTypeId())) {
      context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.block.epic"));
      return;
    }

    Issue epicTo = myEpicId > 0 ? myItemResolver.resolveItem(CoreIdentities.issue(myEpicId), Issue.class) : null;
    // A positive epic id that no longer resolves is a missing issue, which blocks.
    if (myEpicId > 0 && epicTo == null) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
      return;
    }
    if (epicTo != null) {
      // The target has to have the configured epic issue type.
      if (!epicIssueTypeId.equals(epicTo.getIssueTypeId())) {
        context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.block.not-an-epic"));
        return;
      }
    }

    String permError = myIntegration.checkChangeEpicPermissions(task);
    if (permError != null) {
      context.block(permError);
      return;
    }

    // Placed after the permission check, so a new issue is still validated before the empty effect
    // is applied.
    if (myTask != null) {
      // a newly created issue that cannot have any epic links yet
      EmptyEffect.INSTANCE.apply(context);
      return;
    }

    Issue epicFrom = myIntegration.getEpic(myTaskId, epicLinkTypeId, epicIssueTypeId);
    String explanation = null;
    // Move when the task has an epic and a target is set, add when only a target is set, remove
    // when only a current epic exists; with neither, the explanation stays null.
    if (epicFrom != null && epicTo != null)
      explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.agile.effect.epic.move", task.getKey(), myIntegration.getEpicName(epicTo));
    else if (epicTo != null)
      explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.agile.effect.epic.add", task.getKey(), myIntegration.getEpicName(epicTo));
    else if (epicFrom != null)
      explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.agile.effect.epic.remove", task.getKey(), myIntegration.getEpicName(epicFrom));
    // The update runs later as the current Structure user and touches only this one task.
    context.effect(explanation, () -> wrapper.setEpic(StructureAuth.getUser(), epicTo, Collections.singleton(task)));
  }
}
