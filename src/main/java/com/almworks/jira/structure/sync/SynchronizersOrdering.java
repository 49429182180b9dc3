/*
 * Optional ordering of pending synchronizers, driven by the dark feature property
 * structure.sync.order. The property is read once per instance and parsed into a list of matchers.
 * Each matcher matches either a synchronizer id or a module key, and the comparator ranks a
 * synchronizer by the position of the first matcher that accepts it. When the property is absent,
 * no comparator exists and sorting does nothing.
 */
package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchronizersOrdering {
  private static final Logger logger = LoggerFactory.getLogger(SynchronizersOrdering.class);
  private static final String ORDERING_PROPERTY = "structure.sync.order";
  /**
   * Used when the property is exactly "true".
   */
  private static final String DEFAULT_SYNC_SORT_ORDER = "links,agile,subtasks,filter,rollup";
  /**
   * Short aliases that may appear in the ordering property in place of full module keys.
   */
  private static final Map<String, String> MODULE_KEY_MAP = ImmutableMap.of(
    "links", "com.almworks.jira.structure:sync-links",
    "agile", "com.almworks.jira.structure:sync-gh",
    "subtasks", "com.almworks.jira.structure:sync-subtasks",
    "filter", "com.almworks.jira.structure:sync-filter",
    "rollup", "com.almworks.jira.structure:sync-status-rollup"
  );

  private final String myOrder = DarkFeatures.getProperty(ORDERING_PROPERTY);
  /**
   * Field initializers run before the constructor body, so the constructor can already log this
   * comparator.
   */
  private final Comparator<OrderableSynchronizerData> myComparator =
    myOrder == null ? null : new SynchronizerDataComparator(Collections.unmodifiableList(parseOrder(myOrder)));

  public SynchronizersOrdering() {
    if (myComparator != null)
      logger.warn("structure synchronizer ordering turned on: " + myComparator);
  }

  public String toString() {
    return "SynchronizersOrdering[" + (myOrder == null ? "-" : myOrder) + "]";
  }

  public void sortPendingSynchronizers(List<? extends OrderableSynchronizerData> syncs) {
    if (syncs == null || myComparator == null) return;
    // Collections.sort is stable, so synchronizers with the same rank keep their existing relative
    // order.
    Collections.sort(syncs, myComparator);
  }

  /**
   * Empty elements are skipped. When StructureUtil.lv gives a non-zero value, the element becomes
   * an id matcher. Otherwise a known alias is mapped to its module key, an element containing ':'
   * is taken as a module key verbatim, and anything else is logged and dropped. For example,
   * "links,42,foo" yields [sync-links key, #42], with a warning for foo.
   */
  private static List<La<OrderableSynchronizerData, Boolean>> parseOrder(@NotNull String order) {
    if ("true".equals(order))
      order = DEFAULT_SYNC_SORT_ORDER;
    List<La<OrderableSynchronizerData, Boolean>> r = new ArrayList<La<OrderableSynchronizerData, Boolean>>();
    for (String elem : order.split(",")) {
      if (elem.length() == 0) continue;
      long id = StructureUtil.lv(elem, 0);
      if (id != 0) {
        r.add(new IdMatcher(Long.parseLong(elem)));
      } else {
        String moduleKey = MODULE_KEY_MAP.get(elem);
        if (moduleKey == null) {
          if (elem.indexOf(':') >= 0) {
            moduleKey = elem;
          } else {
            logger.warn("SynchronizersOrdering: cannot understand ordering element '" + elem + "' (" + order + ")");
          }
        }
        if (moduleKey != null) {
          r.add(new ModuleKeyMatcher(moduleKey));
        }
      }
    }
    return r;
  }

  public interface OrderableSynchronizerData {
    @Nullable
    String getSynchronizerModuleKey();

    long getId();
  }

  private static class IdMatcher extends La<OrderableSynchronizerData, Boolean> {
    private final long mySynchronizerId;

    public IdMatcher(long synchronizerId) {
      mySynchronizerId = synchronizerId;
    }

    public Boolean la(OrderableSynchronizerData sync) {
      return sync != null && sync.getId() == mySynchronizerId;
    }

    public String toString() {
      return "#" + mySynchronizerId;
    }
  }

  private static class ModuleKeyMatcher extends La<OrderableSynchronizerData, Boolean> {
    private final String myModuleKey;

    public ModuleKeyMatcher(String moduleKey) {
      myModuleKey = moduleKey;
    }

    public Boolean la(OrderableSynchronizerData sync) {
      return sync != null && myModuleKey.equals(sync.getSynchronizerModuleKey());
    }

    public String toString() {
      return myModuleKey;
    }
  }

  private static class SynchronizerDataComparator implements Comparator<OrderableSynchronizerData> {
    @NotNull
    private final List<La<OrderableSynchronizerData,Boolean>> myMatchers;

    public SynchronizerDataComparator(@NotNull List<La<OrderableSynchronizerData, Boolean>> matchers) {
      myMatchers = matchers;
    }

    public int compare(OrderableSynchronizerData o1, OrderableSynchronizerData o2) {
      return Integer.compare(findOrderIndex(o1), findOrderIndex(o2));
    }

    /**
     * Returns the index of the first matcher whose accepts returns true, or the matcher count when
     * none does. With matchers [links, #42], a links synchronizer gets 0, id 42 gets 1, and every
     * other synchronizer gets 2, so unmatched ones sort last.
     */
    private int findOrderIndex(OrderableSynchronizerData sync) {
      int i = 0;
      while (i < myMatchers.size() && !myMatchers.get(i).accepts(sync)) i++;
      return i;
    }

    public String toString() {
      return myMatchers.toString();
    }
  }
}
