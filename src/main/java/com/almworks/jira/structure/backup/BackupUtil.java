/*
 * Helpers for the backup format: mapping XML tag names to item types and back, building error text
 * from exceptions, and a long-keyed map that creates missing values on first access.
 * TAG_ITEM_TYPES is the one table behind all the tag methods.
 */
package com.almworks.jira.structure.backup;

import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.La;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.TreeMap;

import javolution.util.FastComparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class BackupUtil {
  /**
   * A TreeMap with a lexical CharSequence comparator lets lookups use any CharSequence, such as
   * the parser's CharArray. Keys are compared by characters rather than by String.equals.
   */
  static final Map<CharSequence, String> TAG_ITEM_TYPES = new TreeMap<>(FastComparator.LEXICAL);
  static {
    TAG_ITEM_TYPES.putAll(ImmutableMap.<CharSequence, String>builder()
      .put("issue", "com.almworks.jira.structure:type-issue")
      .put("folder", "com.almworks.jira.structure:type-folder")
      .put("generator", "com.almworks.jira.structure:type-generator")
      .put("effector", "com.almworks.jira.structure:type-effector")
      .put("project", "com.almworks.jira.structure:type-project")
      .put("component", "com.almworks.jira.structure:type-project-component")
      .put("version", "com.almworks.jira.structure:type-version")
      .build()
    );
  }

  @Nullable
  static String getTypeForTagName(@NotNull CharSequence name) {
    return TAG_ITEM_TYPES.get(name);
  }

  /**
   * Checks if this tag is used to store item identity. An item may be called either "item"
   * or any special tag (like "issue")
   *
   * @param name tag name to check
   * @return if it's tag used by Structure to store item identity
   */
  static boolean isItemTagName(@NotNull CharSequence name) {
    return name.equals("item") || TAG_ITEM_TYPES.containsKey(name);
  }

  static String getTagNameForId(@NotNull ItemIdentity itemIdentity) {
    final String itemType = itemIdentity.getItemType();
    // Reverse lookup by scanning the values. The matching entry's tag is returned, and an item
    // type not in the table is written under the generic "item" tag.
    return TAG_ITEM_TYPES.entrySet().stream()
      .filter(entry -> entry.getValue().equals(itemType))
      .map(Map.Entry::getKey)
      .findFirst()
      .map(String::valueOf)
      .orElse("item");
  }

  /**
   * Builds "msg; exception; cause" and leaves out the last part when the throwable has no cause.
   */
  public static String errorMessage(String msg, @NotNull Throwable t) {
    final Throwable cause = t.getCause();
    return msg + "; " + t + (cause == null ? "" : "; " + cause);
  }

  /**
   * get never comes back empty for a new key. A missing key receives a fresh value from the
   * creator, which is stored, so later calls return that same instance.
   */
  static class LongObjDefaultMap<T> extends LongObjHppcOpenHashMap<T>{
    private final La<Void, T> myDefaultCreator;

    protected LongObjDefaultMap(La<Void, T> defaultCreator) {
      myDefaultCreator = defaultCreator;
    }

    @Override
    public T get(long key) {
      T res;
      // lget reads the value located by the containsKey call just before it, so the two calls must
      // stay adjacent.
      if (containsKey(key)) {
        res = lget();
      } else {
        res = myDefaultCreator.la(null);
        put(key, res);
      }
      return res;
    }
  }

  /**
   * Creator for LongObjDefaultMap that gives each missing key its own new, empty long-to-long map.
   */
  static La<Void, LongLongHppcOpenHashMap> LONG_LONG_MAP_CREATOR = new La<Void,LongLongHppcOpenHashMap>() {
    @Override
    public LongLongHppcOpenHashMap la(Void argument) {
      return new LongLongHppcOpenHashMap();
    }
  };
}
