/*
 * Turns Jira events from the event publisher into JiraChangeEvent objects and hands each one to
 * every registered IssueListener sublistener. The component registers with the publisher in
 * startComponent and unregisters in stopComponent, so Jira events reach it only between those two
 * calls. Issue events pass through dispatch, which maps Jira event type ids to change types. Issue
 * links, remote links and issue properties each have their own handler. Every path ends in
 * notifyIssueChanged, which delivers nothing while ImportUtils.isEnableNotifications() is false
 * and logs each sublistener's exception without stopping the loop.
 */
package com.almworks.jira.structure.event;

import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.IssueListener;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.event.LinkChangeEvent;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.event.entity.AbstractPropertyEvent;
import com.atlassian.jira.event.issue.DelegatingJiraIssueEvent;
import com.atlassian.jira.event.issue.IssueChangedEvent;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventBundle;
import com.atlassian.jira.event.issue.link.AbstractRemoteIssueLinkEvent;
import com.atlassian.jira.event.issue.link.IssueLinkCreatedEvent;
import com.atlassian.jira.event.issue.link.IssueLinkDeletedEvent;
import com.atlassian.jira.event.issue.link.RemoteIssueLinkCreateEvent;
import com.atlassian.jira.event.issue.link.RemoteIssueLinkDeleteEvent;
import com.atlassian.jira.event.issue.link.RemoteIssueLinkUICreateEvent;
import com.atlassian.jira.event.issue.link.RemoteIssueLinkUIDeleteEvent;
import com.atlassian.jira.event.issue.link.RemoteIssueLinkUpdateEvent;
import com.atlassian.jira.event.issue.property.IssuePropertyDeletedEvent;
import com.atlassian.jira.event.issue.property.IssuePropertySetEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;
import com.atlassian.jira.util.ImportUtils;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureIssueListener extends LifecycleAwareComponent implements IssueEventBridge {
  protected static final Logger logger = LoggerFactory.getLogger(StructureIssueListener.class);

  /**
   * Comment edits and comment deletions both map to COMMENT_UPDATED. Event type ids missing from
   * this map fall back to the default that the caller passes to dispatch.
   */
  @SuppressWarnings("deprecation")
  private static final Map<Long, JiraChangeType> EVENT_TYPE_TO_CHANGE_TYPE = ImmutableMap.<Long, JiraChangeType>builder()
      .put(EventType.ISSUE_CREATED_ID, JiraChangeType.ISSUE_CREATED)
      .put(EventType.ISSUE_UPDATED_ID, JiraChangeType.ISSUE_UPDATED)
      .put(EventType.ISSUE_ASSIGNED_ID, JiraChangeType.ISSUE_ASSIGNED)
      .put(EventType.ISSUE_RESOLVED_ID, JiraChangeType.ISSUE_RESOLVED)
      .put(EventType.ISSUE_CLOSED_ID, JiraChangeType.ISSUE_CLOSED)
      .put(EventType.ISSUE_REOPENED_ID, JiraChangeType.ISSUE_REOPENED)
      .put(EventType.ISSUE_DELETED_ID, JiraChangeType.ISSUE_DELETED)
      .put(EventType.ISSUE_MOVED_ID, JiraChangeType.ISSUE_MOVED)
      .put(EventType.ISSUE_WORKSTARTED_ID, JiraChangeType.ISSUE_STARTED)
      .put(EventType.ISSUE_WORKSTOPPED_ID, JiraChangeType.ISSUE_STOPPED)
      .put(EventType.ISSUE_COMMENTED_ID, JiraChangeType.COMMENT_CREATED)
      .put(EventType.ISSUE_COMMENT_EDITED_ID, JiraChangeType.COMMENT_UPDATED)
      .put(EventType.ISSUE_COMMENT_DELETED_ID, JiraChangeType.COMMENT_UPDATED)
      .put(EventType.ISSUE_WORKLOGGED_ID, JiraChangeType.WORKLOG_CREATED)
      .put(EventType.ISSUE_WORKLOG_UPDATED_ID, JiraChangeType.WORKLOG_UPDATED)
      .put(EventType.ISSUE_WORKLOG_DELETED_ID, JiraChangeType.WORKLOG_DELETED)
      .put(EventType.ISSUE_GENERICEVENT_ID, JiraChangeType.GENERIC_EVENT)
      .build();

  /**
   * Copy-on-write, so the loop in notifyIssueChanged walks a snapshot and sublisteners can be
   * added or removed from other threads during a delivery.
   */
  private final CopyOnWriteArrayList<IssueListener> myListeners = new CopyOnWriteArrayList<>();
  private final RemoteIssueLinkManager myRemoteIssueLinkManager;
  private final EventPublisher myEventPublisher;

  public StructureIssueListener(RemoteIssueLinkManager remoteIssueLinkManager, EventPublisher eventPublisher) {
    myRemoteIssueLinkManager = remoteIssueLinkManager;
    myEventPublisher = eventPublisher;
    logger.debug(this + " created");
  }

  @Override
  protected void startComponent() {
    myEventPublisher.register(this);
  }

  @Override
  protected void stopComponent() {
    myEventPublisher.unregister(this);
  }

  public void addSublistener(IssueListener listener) {
    myListeners.add(listener);
  }

  public void removeSublistener(IssueListener listener) {
    myListeners.remove(listener);
  }

  /**
   * Drops and logs events that lack an issue or an issue id. For example, a custom event type id
   * that is absent from the map becomes defaultEventType, which is GENERIC_EVENT from every caller
   * in this class.
   */
  private void dispatch(IssueEvent event, JiraChangeType defaultEventType) {
    Issue issue = event.getIssue();
    if (issue == null) {
      logger.warn(this + " got event without issue [" + event + ']');
      return;
    }
    Long id = issue.getId();
    if (id == null) {
      logger.warn(this + " got event with issue without id [" + issue + ']');
      return;
    }
    JiraChangeType eventType = EVENT_TYPE_TO_CHANGE_TYPE.get(event.getEventTypeId());
    if (eventType == null) eventType = defaultEventType;
    notifyIssueChanged(new IssueChangeEvent(eventType, id, event));
  }

  /**
   * Carries no source event, so the IssueChangeEvent gets null in place of the Jira IssueEvent.
   */
  public void notifyIssueChanged(long id, JiraChangeType eventType) {
    notifyIssueChanged(new IssueChangeEvent(eventType, id, null));
  }

  /**
   * Public, so other code can push its own change events through the same sublisteners and the
   * same notification switch.
   */
  public void notifyIssueChanged(@NotNull JiraChangeEvent event) {
    if (ImportUtils.isEnableNotifications()) {
      for (IssueListener listener : myListeners) {
        try {
          listener.onIssueChanged(event);
        } catch (Exception e) {
          logger.error(this + " got error calling " + listener, e);
        }
      }
    }
  }

  /**
   * The parameter is Object, so every published event matches and this instanceof chain does the
   * filtering. Bundles recurse into each contained event and land in one of the other branches.
   * IssueChangedEvent is always reported as ISSUE_UPDATED. Any other event type is ignored.
   */
  @EventListener
  public void onIssueChange(Object event) {
    if (event instanceof IssueEvent) dispatch((IssueEvent) event, JiraChangeType.GENERIC_EVENT);
    else if (event instanceof IssueChangedEvent) notifyIssueChanged(((IssueChangedEvent) event).getIssue().getId(), JiraChangeType.ISSUE_UPDATED);
    else if (event instanceof IssueEventBundle) ((IssueEventBundle) event).getEvents().forEach(this::onIssueChange);
    else if (event instanceof DelegatingJiraIssueEvent) dispatch(((DelegatingJiraIssueEvent)event).asIssueEvent(), JiraChangeType.GENERIC_EVENT);
  }
  
  /**
   * A link is reported once, as a LinkChangeEvent that carries the link type, source and
   * destination ids, not as a change of each issue.
   */
  @EventListener
  public void onIssueLinkCreated(IssueLinkCreatedEvent event) {
    IssueLink link = event.getIssueLink();
    notifyIssueChanged(new LinkChangeEvent(JiraChangeType.LINK_CREATED, link.getLinkTypeId(), link.getSourceId(), link.getDestinationId()));
  }

  @EventListener
  public void onIssueLinkDeleted(IssueLinkDeletedEvent event) {
    IssueLink link = event.getIssueLink();
    notifyIssueChanged(new LinkChangeEvent(JiraChangeType.LINK_DELETED, link.getLinkTypeId(), link.getSourceId(), link.getDestinationId()));
  }

  /**
   * Finds the affected issue by loading the remote link by id, then picks the change type from the
   * event class.
   */
  @EventListener
  public void onRemoteLinkEvent(AbstractRemoteIssueLinkEvent event) {
    Long remoteIssueLinkId = event.getRemoteIssueLinkId();
    RemoteIssueLink link = myRemoteIssueLinkManager.getRemoteIssueLink(remoteIssueLinkId);
    // When the link or its issue id cannot be resolved, only RemoteIssueLinkCreateEvent gets a
    // fallback; every other event is dropped.
    if(link == null || link.getIssueId() == null) {
      // don't fire an event if we are unable to determine source issue ID, unless we have a create event
      if(event instanceof RemoteIssueLinkCreateEvent) {
        try {
          // re-query the created link by its global id and fire an event for each match
          final Set<String> ids = Collections.singleton(event.getGlobalId());
          // The global id can match several remote links, and each match produces its own
          // REMOTE_LINK_CREATED notification. A GetException is logged and nothing is sent.
          for (RemoteIssueLink addedLink : myRemoteIssueLinkManager.findRemoteIssueLinksByGlobalIds(ids)) {
            notifyIssueChanged(addedLink.getIssueId(), JiraChangeType.REMOTE_LINK_CREATED);
          }
        } catch (GetException e) {
          logger.warn("Failed to get remote issue links for global ID {}", event.getGlobalId());
        }
      }
      return;
    }
    
    // The UI and non-UI create and delete events map to the same types. Any other subclass leaves
    // type null, and then nothing is sent.
    JiraChangeType type = null;
    if(event instanceof RemoteIssueLinkCreateEvent || event instanceof RemoteIssueLinkUICreateEvent) {
      type = JiraChangeType.REMOTE_LINK_CREATED;
    } else if(event instanceof RemoteIssueLinkDeleteEvent || event instanceof RemoteIssueLinkUIDeleteEvent) {
      type = JiraChangeType.REMOTE_LINK_REMOVED;
    } else if(event instanceof RemoteIssueLinkUpdateEvent) {
      type = JiraChangeType.REMOTE_LINK_UPDATED;
    }
    if(type != null) {
      notifyIssueChanged(link.getIssueId(), type);
    }
  }

  @EventListener
  public void onIssuePropertySet(IssuePropertySetEvent event) {
    onIssuePropertyEvent(event);
  }

  @EventListener
  public void onIssuePropertyDeleted(IssuePropertyDeletedEvent event) {
    onIssuePropertyEvent(event);
  }

  /**
   * Setting and deleting a property both report ISSUE_UPDATED for the property's entity id. A null
   * property or a null or non-positive id sends nothing.
   */
  private void onIssuePropertyEvent(AbstractPropertyEvent event) {
    EntityProperty property = event.getEntityProperty();
    if (property != null) {
      Long issueId = property.getEntityId();
      if (issueId != null && issueId > 0L) {
        notifyIssueChanged(issueId, JiraChangeType.ISSUE_UPDATED);
      }
    }
  }
}
