package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Access to a cache of loaded item values keyed by item identity.
 */
public interface LoaderCacheAccessor {
  /**
   * Record the value of an item into the loader cache
   *
   * Callers must pass origin identity, and the returned (fetched) value. Viable values include single and
   * batched identity/value pairs.
   *
   * @param value item value corresponding to the given identity. With lists, the values must match the identities
   * @param maybeId object used to identify the entity. Can be an ItemIdentity or a list of ItemIdentity
   * @param context the cache accessor; ignored unless it is a LoaderCacheAccessor
   */
  static void considerItemCaching(@Nullable Object value, @Nullable Object maybeId, @Nullable Object context) {
    if (!(context instanceof LoaderCacheAccessor)) {
      return;
    }
    LoaderCacheAccessor lca = (LoaderCacheAccessor)context;
    if (maybeId instanceof ItemIdentity) {
      lca.putItemToCacheUnchecked((ItemIdentity)maybeId, value);
    } else if (maybeId instanceof List && value instanceof List) {
      List<?> values = (List)value;
      List<?> origins = (List)maybeId;
      // Lists' order and elements must match.
      if (values.size() != origins.size() ) {
        // Values are paired with identities by position, so a size mismatch caches nothing.
        return;
      }
      for (int i = 0; i < values.size(); i++) {
        Object orgId = origins.get(i);
        // Elements that are not identities are skipped, and the rest of the batch is still cached.
        if (orgId instanceof ItemIdentity) {
          lca.putItemToCacheUnchecked((ItemIdentity)orgId, values.get(i));
        }
      }
    }
  }

  /**
   * Controls which (incoming) items to avoid considering in caches.
   * @param itemIdentity core item which we intend to (but might not) cache
   * @return whether to perform caching
   */
  static boolean isSuitableForCaching(@NotNull ItemIdentity itemIdentity) {
    // Labels, folders with string ids, options, statuses, resolutions, priorities and issue types
    // are never cached. Folders with numeric ids are allowed.
    if (CoreIdentities.isLabel(itemIdentity)) {
      return false;
    } else if (CoreIdentities.isFolder(itemIdentity) && itemIdentity.isStringId()) {
      // Folders with textual identities
      return false;
    } else if (CoreIdentities.isOption(itemIdentity)) {
      return false;
    } else if (CoreIdentities.isStatus(itemIdentity)) {
      return false;
    } else if (CoreIdentities.isResolution(itemIdentity)) {
      return false;
    } else if (CoreIdentities.isPriority(itemIdentity)) {
      return false;
    } else if (CoreIdentities.isIssueType(itemIdentity)) {
      return false;
    }

    // All other ItemIdentities are allowed.
    return true;
  }

  @Nullable
  default <I> I getItemFromCache(@NotNull ItemIdentity itemId, @NotNull Class<I> itemClass) {
    Object rawValue = getItemFromCacheUnchecked(itemId);
    // This returns null for a missing entry, a cached null, or a value of another type alike.
    return itemClass.isInstance(rawValue) ? itemClass.cast(rawValue) : null;
  }

  @Nullable
  Object getItemFromCacheUnchecked(@NotNull ItemIdentity itemId);

  /**
   * @param value item value, assuming it corresponds to the item
   */
  void putItemToCacheUnchecked(@NotNull ItemIdentity itemId, @Nullable Object value);

  boolean isCachedItem(@NotNull ItemIdentity itemId);
}
