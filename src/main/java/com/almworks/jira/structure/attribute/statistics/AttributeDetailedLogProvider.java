/*
 * Builds a tree of diagnostic nodes about the attribute subsystem from three sources: the
 * tracker's recent performance snapshots, its list of broken attributes, and, optionally, a walk
 * over every cached attribute value to estimate memory use. `dump` is the only entry point. It
 * calls `buildWindow` once per snapshot with the per-window extractors, and once more with the
 * total extractors to produce the "Total" tree. The static helpers below turn each statistic into
 * a formatted leaf or branch. A helper returns null when the extractor finds no data, and callers
 * filter out those nulls, so empty statistics never appear in the output. The extractor passed
 * down from `buildWindow` is applied at every level, so each tree shows only window values or only
 * total values.
 */
package com.almworks.jira.structure.attribute.statistics;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.attribute.AttributeServiceSupport;
import com.almworks.jira.structure.attribute.CachedValueVisitor;
import com.almworks.jira.structure.attribute.ValueCacheManager;
import com.almworks.jira.structure.attribute.ValueCacheSizeCounter;
import com.almworks.jira.structure.attribute.process.AttributeProcess;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.statistics.BinUtil;
import com.almworks.jira.structure.statistics.perf.AggregatedStatisticsNode;
import com.almworks.jira.structure.statistics.perf.DoubleStatistics;
import com.almworks.jira.structure.statistics.perf.PerformanceEvent;
import com.almworks.jira.structure.statistics.perf.PerformanceSnapshot;
import com.almworks.jira.structure.statistics.perf.RatioCounter;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class AttributeDetailedLogProvider {
  /**
   * The pattern puts milliseconds after a comma. `DateTimeFormatter` is immutable, so one static
   * instance serves both the snapshot headings and the breakage report times.
   */
  private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");

  private final AttributeServiceSupport myAttributeServiceSupport;
  private final AttributePerformanceTracker myPerformanceTracker;

  public AttributeDetailedLogProvider(AttributeServiceSupport attributeServiceSupport,
    AttributePerformanceTracker performanceTracker)
  {
    myAttributeServiceSupport = attributeServiceSupport;
    myPerformanceTracker = performanceTracker;
  }

  @Nullable
  private NodeInfo dumpCacheInfo() {
    ValueCacheManager valueCacheManager = myAttributeServiceSupport.getValueCacheManagerIfPresent();
    if (valueCacheManager == null) return null;
    ValueCacheSizeCounter valueCacheSizeCounter = new ValueCacheSizeCounter();
    for (ValueCacheManager.CacheHolder cache : valueCacheManager.getAllCaches()) {
      try {
        cache.visitCachedValues(spec -> value -> {
          valueCacheSizeCounter.count(spec, value);
          return CachedValueVisitor.Action.KEEP;
        }, AttributeProcess.DUMMY_PROCESS);
      } catch (AttributeProcessException e) {
        // The checked exception is rethrown unchecked, so a failure in any one cache aborts the
        // whole dump instead of producing partial cache info.
        throw new StructureRuntimeException(e);
      }
    }
    long totalSize = valueCacheSizeCounter.getTotalSize();
    // Largest attributes come first, because the comparator sorts by size in reverse order. A leaf
    // reads like "2048 bytes (16 values) : <spec>".
    List<NodeInfo> attributes = valueCacheSizeCounter.attributes()
      .sorted(Comparator.comparing(ValueCacheSizeCounter.AttributeInfo::getSize, Comparator.reverseOrder()))
      .map(p -> p.getSize() + " bytes (" + p.getCount() + " values) : " + p.getAttributeSpec())
      .map(NodeInfo::leaf)
      .collect(Collectors.toList());
    // Builds one branch per key of the unknown-value-class map, holding one leaf per attribute
    // spec recorded under that key.
    List<NodeInfo> unknownValueClassesNode = valueCacheSizeCounter.getUnknownValueClasses()
      .entrySet().stream()
      .map(e -> NodeInfo.branch(e.getKey(), e.getValue().stream().map(AttributeSpec::toString).map(NodeInfo::leaf).collect(Collectors.toList())))
      .collect(Collectors.toList());
    return NodeInfo.branch("Cache info",
      NodeInfo.leaf("Total size: " + totalSize),
      NodeInfo.branch("Size by attribute", attributes),
      NodeInfo.branch("Unknown value classes", unknownValueClassesNode)
    );
  }

  /**
   * Passing true skips the potentially expensive cache walk and leaves the cache info null. When
   * the tracker has no snapshots, the historical and total stats stay null rather than empty. The
   * broken-attribute list is always a non-null list, though it may be empty.
   */
  public DetailedAttributeInfo dump(boolean withoutCacheInfo) {
    @Nullable NodeInfo cacheInfo = withoutCacheInfo ? null : dumpCacheInfo();

    @Nullable List<NodeInfo> historicalStat = null;
    @Nullable NodeInfo totalStat = null;
    List<PerformanceSnapshot> snapshots = myPerformanceTracker.getLastSnapshots();
    if (!snapshots.isEmpty()) {
      // Snapshots are ordered newest first by snapshot time, and each one is headed by its
      // formatted time.
      historicalStat = snapshots.stream()
        .sorted(Comparator.comparing(PerformanceSnapshot::getSnapshotTime, Comparator.reverseOrder()))
        .map(snapshot -> buildWindow(DATE_FORMATTER.format(snapshot.getSnapshotTime()),
          snapshot, DoubleStatistics.FullSnapshot::getWindow, RatioCounter.FullSnapshot::getWindow))
        .collect(Collectors.toList());
      // The "Total" tree uses the last element of the tracker's list in the order it was returned,
      // not the sorted order used above, and reads the total rather than the window values.
      totalStat = buildWindow("Total", snapshots.get(snapshots.size() - 1),
        DoubleStatistics.FullSnapshot::getTotal, RatioCounter.FullSnapshot::getTotal);
    }

    List<NodeInfo> brokenAttributes = myPerformanceTracker.getBrokenAttributes().stream()
      .map(AttributeDetailedLogProvider::buildBrokenAttribute)
      .collect(Collectors.toList());

    return new DetailedAttributeInfo(historicalStat, totalStat, brokenAttributes, cacheInfo);
  }

  /**
   * Assembles one snapshot into three branches in the fixed order Counters, Ratios, Roots. The
   * extractor pair chosen by the caller decides whether every leaf shows window or total figures.
   */
  private static NodeInfo buildWindow(String name, PerformanceSnapshot snapshot,
    Function<DoubleStatistics.FullSnapshot, DoubleStatistics.Snapshot> doubleStatExtractor,
    Function<RatioCounter.FullSnapshot, RatioCounter.Snapshot> ratioStatExtractor)
  {
    List<NodeInfo> roots = buildRoots(snapshot.getRootNodes(), doubleStatExtractor);
    List<NodeInfo> ratios = buildRatios(snapshot.getGlobalRatios(), ratioStatExtractor);
    List<NodeInfo> counters = buildCounters(snapshot.getCountStatistics(), doubleStatExtractor);
    return NodeInfo.branch(name,
      NodeInfo.branch("Counters", counters),
      NodeInfo.branch("Ratios", ratios),
      NodeInfo.branch("Roots", roots));
  }

  /**
   * Produces one entry per bin of each event; an event without bins yields whatever single index
   * `BinUtil` reports. The statistics list for an event must hold at least `getBinArrayLength`
   * entries, otherwise `get(i)` throws. Entries whose extracted statistic is null are skipped.
   */
  private static List<NodeInfo> buildCounters(Map<PerformanceEvent, List<DoubleStatistics.FullSnapshot>> stats,
    Function<DoubleStatistics.FullSnapshot, DoubleStatistics.Snapshot> statExtractor)
  {
    List<NodeInfo> result = new ArrayList<>();
    for (Map.Entry<PerformanceEvent, List<DoubleStatistics.FullSnapshot>> e : stats.entrySet()) {
      PerformanceEvent event = e.getKey();
      for (int i = 0; i < BinUtil.getBinArrayLength(event.getBins()); i++) {
        DoubleStatistics.FullSnapshot stat = e.getValue().get(i);
        String binName = BinUtil.getBinName(i, event.getBins());
        // Joins the event name and the bin name with a dot and drops an empty bin name. For
        // example, a bin named "x" gives "EVENT.x", and an empty bin name gives just "EVENT".
        String name = Stream.of(event.name(), binName).filter(StringUtils::isNotEmpty).collect(Collectors.joining("."));
        NodeInfo nodeInfo = buildNodeInfo(name, stat, statExtractor);
        if (nodeInfo != null) {
          result.add(nodeInfo);
        }
      }
    }
    return result;
  }

  private static List<NodeInfo> buildRatios(Map<String, RatioCounter.FullSnapshot> stats,
    Function<RatioCounter.FullSnapshot, RatioCounter.Snapshot> statExtractor)
  {
    // Keeps the map's iteration order and drops ratios with no data in the chosen window.
    return stats.entrySet().stream()
      .map(e -> buildNodeInfo(e.getKey(), e.getValue(), statExtractor))
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  private static List<NodeInfo> buildRoots(Map<String, AggregatedStatisticsNode.Snapshot> stats,
    Function<DoubleStatistics.FullSnapshot, DoubleStatistics.Snapshot> statExtractor)
  {
    // Root nodes are sorted by the comparator below before being rendered, and roots with no data
    // are dropped afterwards.
    return stats.entrySet().stream().sorted(Map.Entry.comparingByValue(getRootsComparator(statExtractor)))
      .map(e -> buildNodeInfo(e.getKey(), e.getValue(), statExtractor))
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  /**
   * Sorts roots by the average total time of their nested part named "calculate". Roots without
   * that part come first, then those whose extracted time is null, then the rest by descending
   * average. Example: averages 5.0 and 12.0 plus a root without "calculate" sort as that root,
   * then 12.0, then 5.0.
   */
  private static Comparator<AggregatedStatisticsNode.Snapshot> getRootsComparator(Function<DoubleStatistics.FullSnapshot, DoubleStatistics.Snapshot> statExtractor) {
    Function<AggregatedStatisticsNode.Snapshot, AggregatedStatisticsNode.TimeSnapshot> calculateNode =
      s -> s.getTimeSnapshot().getNestedParts().get("calculate");
    Function<AggregatedStatisticsNode.TimeSnapshot, DoubleStatistics.Snapshot> totalTime =
      s -> statExtractor.apply(s.getTotalTime());
    return Comparator.comparing(
      calculateNode,
      Comparator.nullsFirst(
        Comparator.comparing(
          totalTime,
          Comparator.nullsFirst(Comparator.comparing(DoubleStatistics.Snapshot::getAverage).reversed()))));
  }

  /**
   * Returns null when the extractor yields no statistic for this window.
   */
  @Nullable
  private static NodeInfo buildNodeInfo(String name, DoubleStatistics.FullSnapshot stat,
    Function<DoubleStatistics.FullSnapshot, DoubleStatistics.Snapshot> statExtractor)
  {
    DoubleStatistics.Snapshot doubleStat = statExtractor.apply(stat);
    return buildLeaf(name, doubleStat);
  }

  @Nullable
  private static NodeInfo buildNodeInfo(String name, RatioCounter.FullSnapshot stat,
    Function<RatioCounter.FullSnapshot, RatioCounter.Snapshot> statExtractor)
  {
    RatioCounter.Snapshot ratioStat = statExtractor.apply(stat);
    return buildLeaf(name, ratioStat);
  }

  /**
   * A root renders as a branch holding its "total time" subtree first, then its counters. It
   * returns null only when both are absent, so roots with no data in this window disappear.
   */
  @Nullable
  private static NodeInfo buildNodeInfo(String name, AggregatedStatisticsNode.Snapshot stat,
    Function<DoubleStatistics.FullSnapshot, DoubleStatistics.Snapshot> statExtractor)
  {
    NodeInfo timeNode = buildTimeNodeInfo("total time", stat.getTimeSnapshot(), statExtractor);
    List<NodeInfo> counterNodes = new ArrayList<>();
    collectCountersNodeInfos(counterNodes, stat, statExtractor);
    if (timeNode == null && counterNodes.isEmpty()) return null;
    List<NodeInfo> rootChildren = new ArrayList<>();
    if (timeNode != null) {
      rootChildren.add(timeNode);
    }
    rootChildren.addAll(counterNodes);
    return NodeInfo.branch(name, rootChildren);
  }

  /**
   * Recursively renders a time snapshot. The children are the "norm by <key>" leaves followed by
   * the nested parts, with null children dropped. With no own time but some children, the heading
   * becomes "<name>; unknown". With no children the node is a leaf, and with neither it is null.
   * Example: "calculate" with no own time but a nested part that has data renders as the branch
   * "calculate; unknown".
   */
  @Nullable
  private static NodeInfo buildTimeNodeInfo(String name, AggregatedStatisticsNode.TimeSnapshot stat,
    Function<DoubleStatistics.FullSnapshot, DoubleStatistics.Snapshot> statExtractor)
  {
    DoubleStatistics.Snapshot totalTime = statExtractor.apply(stat.getTotalTime());
    String timeRoot = totalTime != null ? buildStatString(name, totalTime) : null;
    Stream<NodeInfo> normalizedTimes = stat.getNormalizedTime().entrySet().stream()
      .map(e -> buildLeaf("norm by " + e.getKey(), statExtractor.apply(e.getValue())));
    Stream<NodeInfo> innerTimes = stat.getNestedParts().entrySet().stream()
      .map(e -> buildTimeNodeInfo(e.getKey(), e.getValue(), statExtractor));
    List<NodeInfo> timeChildren = Stream.concat(normalizedTimes, innerTimes)
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
    if (timeRoot == null && timeChildren.isEmpty()) {
      return null;
    }
    if (timeRoot == null) {
      timeRoot = name + "; unknown";
    }
    if (timeChildren.isEmpty()) {
      return NodeInfo.leaf(timeRoot);
    }
    return NodeInfo.branch(timeRoot, timeChildren);
  }

  /**
   * Appends to the caller's list rather than returning a new one, adding a node for each counter
   * that has data.
   */
  private static void collectCountersNodeInfos(List<NodeInfo> resultCounters, AggregatedStatisticsNode.Snapshot stat,
    Function<DoubleStatistics.FullSnapshot, DoubleStatistics.Snapshot> statExtractor)
  {
    stat.getCounters().entrySet().stream()
      .map(e -> buildNodeInfo(e.getKey(), e.getValue(), statExtractor))
      .filter(Objects::nonNull)
      .forEach(resultCounters::add);
  }

  @Nullable
  private static NodeInfo buildLeaf(String name, @Nullable DoubleStatistics.Snapshot stat) {
    // A null statistic means no data for this window, and callers filter the resulting null out.
    if (stat == null) return null;
    return NodeInfo.leaf(buildStatString(name, stat));
  }

  private static String buildStatString(String name, DoubleStatistics.Snapshot stat) {
    // Gives a line such as "calc; 12.35 (min: 1.00; max: 40.50); events: 7". Values are rounded to
    // two decimals, and the decimal separator follows the default locale.
    return String.format("%s; %.2f (min: %.2f; max: %.2f); events: %d", name, stat.getAverage(), stat.getMin(),
      stat.getMax(), stat.getCount());
  }

  @Nullable
  private static NodeInfo buildLeaf(String name, @Nullable RatioCounter.Snapshot stat) {
    if (stat == null) return null;
    // Shows the ratio first, then the true and false tallies under their own labels, then the
    // total. Example: "name; 0.75; hit: 3; miss: 1; total: 4".
    return NodeInfo.leaf(String.format("%s; %.2f; %s: %d; %s: %d; total: %d", name, stat.getTrueToAllRatio(),
      stat.getTrueValuesName(), stat.getTrueValues(), stat.getFalseValuesName(), stat.getFalseValues(), stat.getAll()));
  }

  private static NodeInfo buildBrokenAttribute(AttributeBreakageStats.Snapshot stats) {
    // One leaf per broken attribute: breakage count, first and last report times in the shared
    // date pattern, and the context of the last breakage.
    return NodeInfo.leaf(String.format("%s; count: %d; first: %s; last: %s; lastUser: %s; lastForest: %s; lastRow: %d; lastItem: %s",
      stats.getSpec(), stats.getBreakageCount(), DATE_FORMATTER.format(stats.getFirstReportTime()),
      DATE_FORMATTER.format(stats.getLastReportTime()), stats.getLastUserKey(), stats.getLastForestSpec(), stats.getLastRowId(), stats.getLastItemId()));
  }

  /**
   * Result holder returned by `dump`. Its getters return the stored references as passed in. Every
   * part is nullable, but as built by `dump` only the broken-attribute list is never null.
   */
  public static class DetailedAttributeInfo {
    @Nullable private final List<NodeInfo> myHistoricalStat;
    @Nullable private final NodeInfo myTotalStat;
    @Nullable private final List<NodeInfo> myBrokenAttributes;
    @Nullable private final NodeInfo myCacheInfo;

    public DetailedAttributeInfo(@Nullable List<NodeInfo> historicalStat, @Nullable NodeInfo totalStat,
      @Nullable List<NodeInfo> brokenAttributes, @Nullable NodeInfo cacheInfo)
    {
      myHistoricalStat = historicalStat;
      myTotalStat = totalStat;
      myBrokenAttributes = brokenAttributes;
      myCacheInfo = cacheInfo;
    }

    @Nullable
    public List<NodeInfo> getHistoricalStat() {
      return myHistoricalStat;
    }

    @Nullable
    public NodeInfo getTotalStat() {
      return myTotalStat;
    }

    @Nullable
    public List<NodeInfo> getBrokenAttributes() {
      return myBrokenAttributes;
    }

    @Nullable
    public NodeInfo getCacheInfo() {
      return myCacheInfo;
    }
  }
}
