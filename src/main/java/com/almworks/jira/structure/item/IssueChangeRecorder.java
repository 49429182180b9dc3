/*
 * Feeds issue changes into the item tracker while the component runs. startComponent registers it
 * as a sublistener of the structure issue listener, and stopComponent removes it. Each change
 * event is turned into issue identities, in the sorted order the event supplies, and passed to
 * recordChanges in a single call.
 */
package com.almworks.jira.structure.item;

import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.event.IssueListener;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.event.StructureIssueListener;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Records the issues that a change in Jira touches as changed items, so that the values and the
 * generated forests that depend on them are brought up to date.
 */
public class IssueChangeRecorder extends LifecycleAwareComponent implements IssueListener {
  private final StructureIssueListener myIssueListener;
  private final ItemTracker myItemTracker;

  public IssueChangeRecorder(StructureIssueListener issueListener, ItemTracker itemTracker) {
    myIssueListener = issueListener;
    myItemTracker = itemTracker;
  }

  @Override
  protected void startComponent() {
    myIssueListener.addSublistener(this);
  }

  @Override
  protected void stopComponent() {
    myIssueListener.removeSublistener(this);
  }

  @Override
  public void onIssueChanged(@NotNull JiraChangeEvent event) {
    List<ItemIdentity> issues = new ArrayList<>();
    // Each iterator position yields one issue id. An event with no affected issues still calls
    // recordChanges, with an empty list.
    for (LongIterator it : event.getAffectedIssuesSorted()) {
      issues.add(CoreIdentities.issue(it.value()));
    }
    myItemTracker.recordChanges(issues);
  }
}
