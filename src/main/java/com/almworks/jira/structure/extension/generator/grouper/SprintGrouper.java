/*
 * Groups issues by the sprints in the agile Sprint custom field and hands out the matching mover.
 * When that field exists, createGrouperFunction builds a SprintFunction. The function's data, a
 * closed-status flag plus sprint ids, comes from SprintValueIssueReader, which reads the Lucene
 * index, or from getValue, which reads a loaded Issue. The function is registered as an item
 * change filter. It is wrapped in GenericItemAwareGrouperFunction when a StructureField exists
 * with the custom field's id. Sprint identities resolve through a memoized per-function cache, and
 * moving issues is delegated to EffectBasedIssueMovers.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.agile.Sprint;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.almworks.structure.commons.lucene.reader.CachedLaSingleValueReader;
import com.almworks.structure.commons.lucene.reader.IssueIndexReader;
import com.almworks.structure.commons.lucene.reader.LaLongListIndexReader;
import com.almworks.structure.commons.lucene.reader.LuceneFunc;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.query.Query;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SprintGrouper extends AbstractGenerator.Grouper {
  public static final ItemIdentity NO_SPRINT = CoreIdentities.i18nFolder("s.grouper.sprint.no-sprint");

  private final GreenHopperIntegration myIntegration;
  private final ItemResolver myItemResolver;
  private final StructureLuceneHelper myLuceneHelper;
  private final EffectBasedIssueMovers myEffectBasedIssueMovers;
  private final StructureFieldManager myStructureFieldManager;
  private final GenericItemFieldAccessorManager myFieldAccessorManager;

  public SprintGrouper(GreenHopperIntegration integration, ItemResolver itemResolver,
      StructureLuceneHelper luceneHelper,
      EffectBasedIssueMovers effectBasedIssueMovers, StructureFieldManager structureFieldManager,
      GenericItemFieldAccessorManager fieldAccessorManager)
  {
    myIntegration = integration;
    myItemResolver = itemResolver;
    myLuceneHelper = luceneHelper;
    myEffectBasedIssueMovers = effectBasedIssueMovers;
    myStructureFieldManager = structureFieldManager;
    myFieldAccessorManager = fieldAccessorManager;
  }

  /**
   * A status counts as closed only when its category key equals StatusCategory.COMPLETE; a null
   * status, category or key gives false.
   */
  private static boolean statusIsClosed(@Nullable Status status) {
    return Optional.ofNullable(status) // get status
        .map(Status::getStatusCategory) // get status category
        .map(StatusCategory::getKey) // get key
        .map(k -> StringUtils.equals(k, StatusCategory.COMPLETE)) // check key is "done"
        .orElse(false);
  }

  private static class SprintValueIssueReader extends IssueIndexReader<IssueSprintRelevantData> {
    private final IssueIndexReader<LongList> mySprintReader;
    private final IssueIndexReader<Boolean> myStatusReader;
    /**
     * Memoized so each distinct Status is classified once for the life of this reader.
     */
    private final La<Status, Boolean> myStatusIsClosed = La.adapt(SprintGrouper::statusIsClosed).memoize();

    SprintValueIssueReader(String sprintIndexFieldName) {
      mySprintReader = new LaLongListIndexReader(sprintIndexFieldName, LuceneFunc.PARSE_LONG_POSITIVE);
      // Each indexed status value is parsed into a Status and reduced to the closed flag before it
      // is cached.
      myStatusReader = new CachedLaSingleValueReader("status", La.adapt(this::isClosedStatus));
    }

    private boolean isClosedStatus(String value) {
      Status status = LuceneFunc.PARSE_STATUS.apply(value);
      return myStatusIsClosed.test(status);
    }

    @Override
    protected void readIssues0(LongSizedIterable issueIds, Query query, StructureLuceneHelper helper) {
      // Both readers are filled before the loop because the loop reads both values for every
      // issue.
      mySprintReader.readIssues(issueIds, query, helper);
      myStatusReader.readIssues(issueIds, query, helper);

      for (LongIterator it : issueIds) {
        long issueId = it.value();
        // An issue with no indexed sprints gets the empty list, and one with no status value
        // counts as not closed.
        final LongList sprints = StructureUtil.nnv(mySprintReader.getValue(issueId), LongList.EMPTY);
        final boolean closed = Optional.ofNullable(myStatusReader.getValue(issueId)).orElse(false);
        myValues.put(issueId, new IssueSprintRelevantData(closed, sprints));
      }
    }
  }

  @Nullable
  @Override
  public StructureGenerator.Grouper.GrouperFunction createGrouperFunction(@NotNull Map<String, Object> parameters,
      @NotNull StructureGenerator.GenerationContext context)
  {
    CustomField field = myIntegration.getSprintCustomField();
    if (field != null) {
      SprintFunction function = new SprintFunction(field);
      function.setContext(context, myLuceneHelper);
      context.addItemChangeFilter(function);

      // check if we also have a StructureField with this id available
      StructureField<?> structureField = myStructureFieldManager.getStructureField(field.getId());
      if (structureField != null) {
        return new GenericItemAwareGrouperFunction<>(function, structureField, myFieldAccessorManager);
      } else {
        return function;
      }
    } else return null;
  }

  @Nullable
  @Override
  public String getSemanticLabel(@NotNull Map<String, Object> parameters) {
    return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.agilesprint.summary.sprint");
  }

  @Override
  public boolean isAvailable() {
    // Availability and both factory methods all hinge on the sprint custom field being present, so
    // they agree.
    return myIntegration.getSprintCustomField() != null;
  }

  @Nullable
  @Override
  public ActionHandler.GrouperActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
    CustomField field = myIntegration.getSprintCustomField();
    if (field == null) return null;
    // Moves go through the shared sprint mover for the current field instead of a handler built
    // here.
    return myEffectBasedIssueMovers.getSprintMover(field);
  }

  @NotNull
  private Collection<Sprint> getSprints(@NotNull Issue issue, @NotNull CustomField field) {
    // The raw field value is converted to Sprint objects by the agile integration's sprint
    // services.
    return myIntegration.getSprintServicesWrapper().convertSprints(field.getValue(issue));
  }

  private static class IssueSprintRelevantData {
    /**
     * Holds the closed-status flag, whether read from the index or computed from the Issue.
     */
    final boolean myResolved;
    @NotNull
    final LongList mySprints;

    private IssueSprintRelevantData(boolean resolved, @NotNull LongList sprints) {
      myResolved = resolved;
      mySprints = sprints;
    }
  }

  private class SprintFunction extends FieldGrouper.AbstractIssueMultiFunction<IssueSprintRelevantData> {
    private final CustomField mySprintField;
    private final La<ItemIdentity, Sprint> mySprintCache;
    private final La<ItemIdentity, Boolean> mySprintNotClosed;

    SprintFunction(CustomField sprintField) {
      super(null, NO_SPRINT, new SprintValueIssueReader(sprintField.getId()));
      mySprintField = sprintField;

      // Each sprint identity is resolved at most once per function; later lookups reuse the
      // result.
      mySprintCache = La.adapt((ItemIdentity sprintItemIdentity) -> myItemResolver.resolveItem(sprintItemIdentity, Sprint.class)).memoize();
      // True only for a resolved sprint whose state is not CLOSED, reusing the cached resolution.
      mySprintNotClosed = mySprintCache.supply(La.adapt(sprint -> sprint != null && sprint.getState() != Sprint.State.CLOSED));
    }

    @Override
    @NotNull
    protected IssueSprintRelevantData getValue(@NotNull Issue issue) {
      final LongList sprintIds = La.longList(getSprints(issue, mySprintField), StructureFunc.SPRINT_ID);
      return new IssueSprintRelevantData(statusIsClosed(issue.getStatus()), sprintIds);
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull IssueSprintRelevantData value) {
      final Set<ItemIdentity> sprints = new HashSet<>(value.mySprints.size());
      for (LongIterator it : value.mySprints) {
        final ItemIdentity item = CoreIdentities.sprint(it.value());
        // Only sprint identities the cache accepts become groups.
        if (mySprintCache.accepts(item))
          sprints.add(item);
      }

      // The emptiness check matters because allClosed is vacuously true on an empty set. For
      // example, an unfinished issue in closed sprints 7 and 8 gets {7, 8, NO_SPRINT}, a done
      // issue gets only {7, 8}, and an issue with no accepted sprint gets an empty set.
      if (!sprints.isEmpty() && !value.myResolved && allClosed(sprints))
        sprints.add(NO_SPRINT);

      return sprints;
    }

    @Override
    protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
      // The order comes from the resolved Sprint objects in the cache, not from the raw sprint
      // ids.
      return Util.orderByTransformer(groups, mySprintCache);
    }

    private boolean allClosed(@NotNull Set<ItemIdentity> sprints) {
      // Called before NO_SPRINT is added, so only real sprint identities are tested.
      return !mySprintNotClosed.any(sprints);
    }
  }
}
