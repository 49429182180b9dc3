package com.almworks.jira.structure.forest;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.forest.item.ItemForest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the rows each user copied or cut, until they are pasted. The rows name rows of forests, so
 * everything is dropped when the rows are replaced, as on restore from a backup.
 */
public class ClipboardManager {
  private static final String ANONYMOUS = "";

  private final Map<String, ItemForest> myClipboards = new ConcurrentHashMap<>();

  /**
   * @return the current user's clipboard, or null if it is empty
   */
  @Nullable
  public ItemForest getClipboard() {
    return myClipboards.get(userKey());
  }

  public void setClipboard(@NotNull ItemForest rows) {
    myClipboards.put(userKey(), rows);
  }

  public void clear() {
    myClipboards.clear();
  }

  private static String userKey() {
    String key = StructureAuth.getUserKey();
    return key == null ? ANONYMOUS : key;
  }
}
