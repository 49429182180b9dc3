/*
 * Builds the compact strings and REST objects through which the client learns items, forests and
 * their changes. Every item written goes through serializeItemId, which records each non-issue
 * type's number in a map kept across calls. flushItemTypes hands that map over and empties it, so
 * it belongs after the writing of a response whose items need those numbers. Forest formulas look
 * up each row in the row manager to learn its item and semantics.
 */
package com.almworks.structure.commons.rest;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.rest.RestVersion;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.google.common.base.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;

/**
 * Writes items and forests for the client. An issue is written as its ID; another item as
 * {@code typeId/id} for a numeric ID or {@code typeId/(id)} with the ID URL-encoded, where typeId
 * is the number of the item type in the registry. The types used are collected for
 * {@link #flushItemTypes()}.
 */
public class ItemSerializer {
  private final ItemTypeRegistry myTypeRegistry;
  private final RowManager myRowManager;
  /**
   * Type number as text to type key, for types written since the last flush; issues are never
   * added.
   */
  private final Map<String, String> myItemTypes = new HashMap<>();

  public ItemSerializer(ItemTypeRegistry typeRegistry, RowManager rowManager) {
    myTypeRegistry = typeRegistry;
    myRowManager = rowManager;
  }

  @NotNull
  public String serializeItemId(@NotNull ItemIdentity itemId) {
    if (CoreIdentities.isIssue(itemId)) {
      return String.valueOf(itemId.getLongId());
    }
    // The registry supplies the type's number, which the client resolves through flushItemTypes.
    int typeId = myTypeRegistry.getOrCreateTypeId(itemId.getItemType());
    myItemTypes.put(String.valueOf(typeId), itemId.getItemType());
    // For type number 3, a long ID 42 gives 3/42, while a string ID is URL-encoded and wrapped in
    // parentheses.
    return typeId + "/" + (itemId.isLongId() ? String.valueOf(itemId.getLongId()) : "(" + StructureUtil.encodeURL(itemId.getStringId()) + ")");
  }

  @NotNull
  public Function<ItemIdentity, String> getSerializeFunction() {
    return this::serializeItemId;
  }

  /**
   * @return the item types written since the last call, type number to type key
   */
  @NotNull
  public Map<String, String> flushItemTypes() {
    // Copied before clearing, so the caller keeps these types while new writes start a fresh map.
    Map<String, String> r = new HashMap<>(myItemTypes);
    myItemTypes.clear();
    return r;
  }

  @NotNull
  public RestForestUpdate buildForestUpdate(RestForestSpec spec, RestVersion fromVersion, @Nullable VersionedForestUpdate update,
    @Nullable StructureException error, boolean needsUpdate)
  {
    RestForestUpdate r = new RestForestUpdate();
    r.spec = spec;
    r.fromVersion = fromVersion;
    r.needsUpdate = needsUpdate;
    if (error != null) {
      r.error = RestStructureError.structureException(error);
    }
    if (update != null) {
      // A null update leaves version null and full false; the error is set independently of the
      // update.
      r.version = RestVersion.fromModel(update.getVersion());
      // the client replaces its forest with the latest one whenever anything changed
      r.full = !update.isEmpty();
      if (r.full) {
        r.formula = serializeForest(update.getLatest().getForest());
      }
    }
    return r;
  }

  @NotNull
  public RestItemsUpdate buildItemsUpdate(@NotNull ItemVersionUpdate update) {
    RestItemsUpdate r = new RestItemsUpdate();
    r.version = RestVersion.fromModel(update.getVersion());
    r.full = update.isFull();
    r.items = new ArrayList<>();
    for (ItemIdentity itemId : update.getAffectedItems()) {
      // Writing a non-issue item here also records its type for the next flush.
      r.items.add(serializeItemId(itemId));
    }
    return r;
  }

  private String serializeForest(Forest forest) {
    StringJoiner r = new StringJoiner(",");
    for (int i = 0; i < forest.size(); i++) {
      long rowId = forest.getRow(i);
      StructureRow row;
      try {
        row = myRowManager.getRow(rowId, ItemAccessMode.ITEM_NOT_NEEDED);
      } catch (MissingRowException e) {
        // A row the manager doesn't know is written as the missing item with no semantics, so the
        // formula keeps one entry per forest position.
        row = null;
      }
      String entry = rowId + ":" + forest.getDepth(i) + ":" + serializeItemId(row == null ? CoreIdentities.MISSING_ITEM : row.getItemId());
      long semantics = row == null ? 0 : row.getSemantics();
      // Semantics 0 is left off: row 12 at depth 1 holding issue 10001 gives 12:1:10001, and with
      // semantics 5 it gives 12:1:10001:5.
      r.add(semantics == 0 ? entry : entry + ":" + semantics);
    }
    return r.toString();
  }
}
