/*
 * Builds a tree of NodeInfo nodes describing each structure returned for the ADMIN permission
 * level, with its synchronizers, generator rows, effector rows and manual adjustments. getLogs
 * hands each structure to toNode, which collects automation rows by scanning the structure's
 * latest forest, collects sync instances from the SyncObserver, and renders each one as a node
 * whose title joins ids, module keys and parameters with semicolons. One SavedFiltersContainer is
 * created per getLogs call and shared by all structures, so filter and JQL lookups for the whole
 * report go through a single instance. Per-item node builders are wrapped with
 * PerformanceObserversManager.logException before being mapped over each list.
 */
package com.almworks.jira.structure.perfstats.providers;

import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.effector.instance.EffectorInstanceManager;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.raw.ForestScanControl;
import com.almworks.jira.structure.api.generator.GeneratorManager;
import com.almworks.jira.structure.api.generator.GeneratorSpec;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.sync.filter.FilterSyncParams;
import com.almworks.jira.structure.forest.gfs.ItemTypeAwareForestSource;
import com.almworks.jira.structure.forest.gfs.manual.Adjustment;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentSerializer;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.almworks.jira.structure.perfstats.PerformanceObserversManager;
import com.almworks.jira.structure.perfstats.observers.SyncObserver;
import com.almworks.jira.structure.structure.StructureManagerInternals;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.parser.JqlQueryParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows static information about all structures: all synchronizers, automations with contents of their filter (if needed), manual adjustments.
 */
public class StructureBasicInfoProvider implements PerformanceLogProvider {
  private final StructureManagerInternals myStructureManager;
  private final RowManager myRowManager;
  private final GeneratorManager myGeneratorManager;
  private final EffectorInstanceManager myEffectorInstanceManager;
  /**
   * Supplies the sync instances of each structure and each synchronizer's enabled flag.
   */
  private final SyncObserver mySyncObserver;
  private final ManualAdjustmentService myManualAdjustmentService;
  /**
   * Used only to build the SavedFiltersContainer, together with the JQL parser, which turns saved
   * filter ids and JQL into child leaves.
   */
  private final SearchRequestManager myRequestManager;
  private final JqlQueryParser myJqlParser;

  public StructureBasicInfoProvider(StructureManagerInternals structureManager, RowManager rowManager,
    GeneratorManager generatorManager, EffectorInstanceManager effectorInstanceManager, SyncObserver syncObserver,
    ManualAdjustmentService manualAdjustmentService, SearchRequestManager requestManager,
    JqlQueryParser jqlParser)
  {
    myStructureManager = structureManager;
    myRowManager = rowManager;
    myGeneratorManager = generatorManager;
    myEffectorInstanceManager = effectorInstanceManager;
    mySyncObserver = syncObserver;
    myManualAdjustmentService = manualAdjustmentService;
    myRequestManager = requestManager;
    myJqlParser = jqlParser;
  }

  @Override
  public NodeInfo getLogs() {
    // Only structures returned for the ADMIN permission level appear in the report.
    List<Structure> allStructures = myStructureManager.getAllStructures(PermissionLevel.ADMIN);
    // A single container serves the whole report and is passed down to every synchronizer and
    // automation node built below.
    SavedFiltersContainer container = new SavedFiltersContainer(myRequestManager, myJqlParser);
    return NodeInfo.branch("Structures", allStructures.stream().map(s -> toNode(s, container))
      .collect(Collectors.toList()));
  }

  /**
   * Produces one branch per structure, titled with the structure and its owner key, holding four
   * fixed children in this order: Synchronizers, Generators, Effectors and Manual adjustments.
   */
  private NodeInfo toNode(Structure structure, SavedFiltersContainer container) {
    // Generator rows come from the forest source's dedicated getter, while effector rows are
    // looked up by item type key; both then go through the same forest scan in getAutomationInfos.
    List<AutomationInfo> generatorInfos = getAutomationInfos(structure, ItemTypeAwareForestSource::getGeneratorRows,
        this::createGeneratorInfo);
    List<AutomationInfo> effectorInfos = getAutomationInfos(structure,
        forestSource -> forestSource.getRowsByItemType("com.almworks.jira.structure:type-effector"),
        this::createEffectorInfo);
    List<SyncInstance> syncInstances = mySyncObserver.getSyncInstances(structure.getId());

    return NodeInfo.branch(String.format("%s (owner:%s)", structure, structure.getOwnerUserKey()), new NodeInfo[]{
        NodeInfo.branch("Synchronizers", syncInstances.stream()
            .map(PerformanceObserversManager.logException(s -> synchronizerNode(s, container)))
            .collect(Collectors.toList())),
        NodeInfo.branch("Generators", generatorInfos.stream()
            .map(PerformanceObserversManager.logException(g -> automationNode(g, container)))
            .collect(Collectors.toList())),
        NodeInfo.branch("Effectors", effectorInfos.stream()
            .map(PerformanceObserversManager.logException(e -> automationNode(e, container)))
            .collect(Collectors.toList())),
        manualAdjustmentsNode(structure)});
  }

  /**
   * An info carrying an error becomes a bare leaf with only its id and the error; otherwise the
   * title lists id, module key, parameters and ancestor rows, and a non-blank jql parameter adds
   * filter leaves as children.
   */
  private NodeInfo automationNode(AutomationInfo info, SavedFiltersContainer container) {
    if (info.getError() == null) {
      Collection<NodeInfo> filterInfo = Collections.emptyList();
      String jql = StructureUtil.getSingleParameter(info.getParameters(), "jql");
      if (StringUtils.isNotBlank(jql)) {
        filterInfo = container.leaves(jql);
      }
      List<Long> ancestorRows = info.getParentPath().toList();
      // For example, id 12, module key m and ancestor rows 3 and 7 give a title starting "12 ; m
      // ;", then the parameters map, then "ancestorRows=[3, 7]".
      String title = String.format("%d ; %s ; %s ; ancestorRows=%s",
          info.getId(), info.getModuleKey(), info.getParameters(), ancestorRows);
      // With no jql, or when the container yields no leaves, the node is a leaf rather than an
      // empty branch.
      return filterInfo.isEmpty() ? NodeInfo.leaf(title) : NodeInfo.branch(title, filterInfo);
    }
    else return NodeInfo.leaf(String.format("%d ; error=%s", info.getId(), info.getError()));
  }

  /**
   * Only the filter synchronizer gets child leaves: a positive saved filter id wins over JQL, and
   * JQL is used only when no filter id is set and the JQL is non-blank.
   */
  private NodeInfo synchronizerNode(SyncInstance sync, SavedFiltersContainer container) {
    Collection<NodeInfo> filtersInfo = Collections.emptyList();
    if ("com.almworks.jira.structure:sync-filter".equals(sync.getSynchronizerModuleKey())) {
      Object parameters = sync.getParameters();
      // Parameters that are not a Map are not parsed, so the node stays a leaf.
      if (parameters instanceof Map<?, ?>) {
        FilterSyncParams params = new FilterSyncParams((Map) StructureUtil.mapType().cast(parameters));
        if (params.getFilterId() > 0) filtersInfo = container.leaves(params.getFilterId());
        else if (StringUtils.isNotBlank(params.getJql())) filtersInfo = container.leaves(params.getJql());
      }
    }
    boolean enabled = mySyncObserver.isSynchronizerEnabled(sync.getId());
    // The last field is separated by "; " without a leading space, so a title reads like "5 ; key
    // ; {...} ; user; enabled".
    String title = String.format("%d ; %s ; %s ; %s; %s", sync.getId(), sync.getSynchronizerModuleKey(),
            sync.getParameters(), sync.getUserKey(), enabled ? "enabled" : "disabled");
    return filtersInfo.isEmpty() ? NodeInfo.leaf(title) : NodeInfo.branch(title, filtersInfo);
  }

  /**
   * The title reflects two switches: with the global switch on it shows only the per-structure
   * state; with it off it reads OFF but still shows the structure setting.
   */
  private NodeInfo manualAdjustmentsNode(Structure structure) {
    boolean enabledGlobally = myManualAdjustmentService.isEnabled();
    boolean enabledForStructure = myManualAdjustmentService.isEnabledForStructure(structure.getId());
    String title;
    if (enabledGlobally) title = String.format("Manual adjustments [%s]", enabledForStructure ? "ON" : "OFF");
    else title = String.format("Manual adjustments [OFF] (structure: [%s], dark feature: [OFF])",
        enabledForStructure ? "ON" : "OFF");
    ManualAdjustments manualAdjustments = myManualAdjustmentService.getAdjustments(structure.getId());
    // A null adjustments object yields an empty branch, so the node is always present in the
    // structure's children.
    return NodeInfo.branch(title, manualAdjustments == null ? Collections.emptyList() :
        manualAdjustments.getAdjustments().stream().map(PerformanceObserversManager.logException(this::manualAdjustmentNode))
            .collect(Collectors.toList()));
  }

  private NodeInfo manualAdjustmentNode(Adjustment adjustment) {
    // Each adjustment is converted to its stored form, with null as the second argument, and
    // rendered as JSON text in its own leaf.
    return NodeInfo.leaf(StructureUtil.toJson(AdjustmentSerializer.toStored(adjustment, null)));
  }

  /**
   * Finds the rows selected by rowsGetter in the latest forest and turns each into an
   * AutomationInfo through infoCreator, in downward scan order, attaching the row's ancestor ids.
   */
  private List<AutomationInfo> getAutomationInfos(Structure structure,
    Function<ItemTypeAwareForestSource, LongSet> rowsGetter,
    BiFunction<Long, LongList, AutomationInfo> infoCreator)
  {
    try {
      ForestSource fs = myStructureManager.getForestSourceNoAccessCheck(structure.getId());
      // A forest source that is not item-type aware cannot report automation rows, so the
      // structure contributes nothing.
      if (!(fs instanceof ItemTypeAwareForestSource)) return Collections.emptyList();
      LongSet automationRows = rowsGetter.apply((ItemTypeAwareForestSource) fs);
      // Loading the forest is skipped when there are no rows to match.
      if(automationRows.isEmpty()) return Collections.emptyList();

      Forest forest = fs.getLatest().getForest();
      LongList rows = forest.getRows();

      List<AutomationInfo> infos = new ArrayList<>();
      forest.scanDownwards((control, row) -> {
        // The parent path must be taken inside the callback, because it comes from the scan
        // control's current position.
        if (automationRows.contains(row)) infos.add(infoCreator.apply(row, getParentPath(control, rows)));
      });
      return infos;
    } catch (StructureException ex) {
      return Collections.emptyList();
    }
  }

  /**
   * Maps the control's parent index list onto row ids; for example indexes 0 and 2 over rows 10,
   * 11, 12 give 10 and 12. Top-level rows get the shared empty list.
   */
  @NotNull
  private LongList getParentPath(ForestScanControl control, LongList rows) {
    try {
      IntList indexes = control.getParentPathIndexes();
      if(indexes.isEmpty()) return LongList.EMPTY;
      LongArray r = new LongArray(indexes.size());
      for (IntIterator ii : indexes) {
        r.add(rows.get(ii.value()));
      }
      return r;
    } catch (NoSuchElementException | IndexOutOfBoundsException e) { // it's ok, a row can be removed from rows
      // A single -1 entry is returned in place of the path, and this value is what appears as the
      // ancestor rows in the node title.
      return LongArray.create(-1);
    }
  }

  /**
   * Resolves the row to its item and, only for generator items, fetches the spec for its id,
   * module key and parameters; missing rows and StructureException are captured as the info's
   * error.
   */
  private AutomationInfo createGeneratorInfo(long rowId, @NotNull LongList parentPath) {
    Throwable error = null;
    try {
      StructureRow row = myRowManager.getRow(rowId);
      ItemIdentity itemId = row.getItemId();
      if (CoreIdentities.isGenerator(itemId)) {
        long generatorId = itemId.getLongId();
        GeneratorSpec generatorSpec = myGeneratorManager.getGenerator(generatorId);
        return new AutomationInfo(rowId, parentPath, generatorId, generatorSpec.getModuleKey(),
            generatorSpec.getParameters(), null);
      }
    } catch (MissingRowException | StructureException ex) {
      error = ex;
    }
    // When the row's item is not a generator, no error is recorded, so the info has a null error
    // together with id 0 and null module key and parameters.
    return new AutomationInfo(rowId, parentPath, 0, null, null, error);
  }

  /**
   * Same flow as createGeneratorInfo, but checks for effector items and reads the module key and
   * parameters from the effector instance.
   */
  private AutomationInfo createEffectorInfo(long rowId, @NotNull LongList parentPath) {
    Throwable error = null;
    try {
      StructureRow row = myRowManager.getRow(rowId);
      ItemIdentity itemId = row.getItemId();
      if (CoreIdentities.isEffector(itemId)) {
        long effectorId = itemId.getLongId();
        EffectorInstance effectorInstance = myEffectorInstanceManager.getEffectorInstance(effectorId);
        return new AutomationInfo(rowId, parentPath, effectorId, effectorInstance.getModuleKey(),
            effectorInstance.getParameters(), null);
      }
    } catch (MissingRowException | StructureException ex) {
      error = ex;
    }
    return new AutomationInfo(rowId, parentPath, 0, null, null, error);
  }

  // reused for both generators and effectors
  private static class AutomationInfo {
    private final long myRowId;
    private final LongList myParentPath;
    /**
     * Generator or effector id, or 0 when the row was not resolved to one.
     */
    private final long myId;
    private final String myModuleKey;
    private final Map<String, Object> myParameters;
    /**
     * When non-null, automationNode renders only the id and this error, ignoring the other fields.
     */
    private final Throwable myError;

    public AutomationInfo(long rowId, @NotNull LongList parentPath, long id, String moduleKey,
      Map<String, Object> parameters, Throwable error)
    {
      myRowId = rowId;
      myParentPath = parentPath;
      myId = id;
      myModuleKey = moduleKey;
      myParameters = parameters;
      myError = error;
    }

    public long getRowId() {
      return myRowId;
    }

    @NotNull
    public LongList getParentPath() {
      return myParentPath;
    }

    public long getId() {
      return myId;
    }

    @Nullable
    public Throwable getError() {
      return myError;
    }

    public String getModuleKey() {
      return myModuleKey;
    }

    public Map<String, Object> getParameters() {
      return myParameters;
    }
  }
}
