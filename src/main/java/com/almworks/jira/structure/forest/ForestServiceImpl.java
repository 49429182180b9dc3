package com.almworks.jira.structure.forest;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.gfs.GeneratingForestSource;
import com.almworks.jira.structure.forest.gfs.GenerationManager;
import com.almworks.jira.structure.row.RowManagerInternals;
import com.almworks.jira.structure.structure.StructureManagerInternals;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the forest of a structure, from the structure manager, and the forest of a query, generated
 * from the skeleton the query makes. Query forests are kept for the latest queries, so that the
 * rows they made keep their ids between calls; a secured spec's query runs as its user, and each
 * user has a forest of the query of their own. A secured spec gets that forest without the rows its
 * user may not see; their visible sub-rows go under the nearest kept row. A structure's spec with a
 * title gets its forest under one title row of the structure item.
 */
public class ForestServiceImpl implements ForestService {
  private static final int MAX_QUERY_SOURCES = 100;

  private final StructureManagerInternals myStructureManager;
  private final SQuerySkeletonFactoryFacade mySkeletonFactory;
  private final GenerationManager myGenerationManager;
  private final ItemTracker myItemTracker;
  private final RowManagerInternals myRowManager;
  private final ItemResolver myItemResolver;
  private final ForestAccessCache myAccessCache;
  private final Map<ForestSpec, ForestSource> myQuerySources = Collections.synchronizedMap(
    new LinkedHashMap<ForestSpec, ForestSource>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<ForestSpec, ForestSource> eldest) {
        return size() > MAX_QUERY_SOURCES;
      }
    });

  public ForestServiceImpl(StructureManagerInternals structureManager, SQuerySkeletonFactoryFacade skeletonFactory,
    GenerationManager generationManager, ItemTracker itemTracker, RowManagerInternals rowManager, ItemResolver itemResolver,
    ForestAccessCache accessCache)
  {
    myStructureManager = structureManager;
    mySkeletonFactory = skeletonFactory;
    myGenerationManager = generationManager;
    myItemTracker = itemTracker;
    myRowManager = rowManager;
    myItemResolver = itemResolver;
    myAccessCache = accessCache;
  }

  @NotNull
  @Override
  public ForestSource getForestSource(@NotNull ForestSpec spec) throws StructureException {
    Long structureId = spec.getStructureId();
    if (spec.hasTitle() && structureId != null) {
      ForestSource source = getForestSource(spec.withoutTitle());
      VersionedForest latest = source.getLatest();
      long titleRow = getTitleRow(CoreIdentities.structure(structureId));
      ArrayForest forest = new ArrayForest(LongArray.create(titleRow), IntArray.create(0));
      forest.mergeForest(latest.getForest(), titleRow, 0);
      return snapshot(source, new VersionedForest(forest, latest.getVersion()));
    }
    ForestSource source = getUnfilteredSource(spec);
    if (!spec.isSecured()) return source;
    VersionedForest latest = source.getLatest();
    LongSet invisible = myAccessCache.getInvisibleRows(latest.getForest().getRows(), StructureUtil.getUserByKey(spec.getUserKey()));
    if (invisible.isEmpty()) return source;
    return snapshot(source, new VersionedForest(latest.getForest().filter(row -> !invisible.contains(row)), latest.getVersion()));
  }

  /**
   * The row of the item that is marked as a title (semantics 1), made on first use.
   */
  private long getTitleRow(ItemIdentity item) {
    long[] found = {0};
    myRowManager.findRows(item, row -> {
      if (myRowManager.getRow(row).getSemantics() == 1L) found[0] = row;
      return found[0] == 0;
    });
    return found[0] != 0 ? found[0] : myRowManager.createRow(item, 1L);
  }

  private static ForestSource snapshot(ForestSource source, VersionedForest forest) {
    // a snapshot, as each call makes it anew; actions go to the whole forest
    return new ImmutableForestSource(forest) {
      @NotNull
      @Override
      public ActionResult apply(ForestAction action, Map<String, Object> parameters) throws StructureException {
        return source.apply(action, parameters);
      }

      @Override
      public boolean isActionable() {
        return source.isActionable();
      }

      @NotNull
      @Override
      public Health getHealth() {
        return source.getHealth();
      }
    };
  }

  @NotNull
  private ForestSource getUnfilteredSource(@NotNull ForestSpec spec) throws StructureException {
    Long structureId = spec.getStructureId();
    if (structureId != null) {
      if (spec.isSecured() && !myStructureManager.isAccessible(structureId, PermissionLevel.VIEW)) {
        throw StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.withMessage("structure " + structureId);
      }
      return myStructureManager.getForestSourceNoAccessCheck(structureId);
    }
    ForestSpec.SQuery sQuery = spec.getSQuery();
    if (sQuery == null) throw StructureErrors.INVALID_PARAMETER.withMessage("forest spec " + spec + " names no forest");
    ForestSpec key = spec.withoutTitle();
    ForestSource source;
    synchronized (myQuerySources) {
      source = myQuerySources.get(key);
      if (source == null) {
        ForestSource skeleton = mySkeletonFactory.parseQuery(sQuery);
        source = new GeneratingForestSource(myItemTracker, myRowManager, myItemResolver, () -> skeleton, key, myGenerationManager, null);
        myQuerySources.put(key, source);
      }
    }
    return source;
  }

  /**
   * @return the name of the structure, or the text of the query
   */
  @NotNull
  @Override
  public String getDisplayName(@NotNull ForestSpec spec) {
    Long structureId = spec.getStructureId();
    if (structureId != null) {
      try {
        return myStructureManager.getStructure(structureId, PermissionLevel.VIEW).getName();
      } catch (StructureException e) {
        return "#" + structureId;
      }
    }
    ForestSpec.SQuery sQuery = spec.getSQuery();
    return sQuery == null ? spec.toString() : sQuery.getQuery();
  }
}
