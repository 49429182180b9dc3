/*
 * Helpers shared by Structure generators: they build issue rows from a JQL query, check which
 * issues match a query, and keep per-generator caches in the generation context that last across
 * evaluations. createJQLFragment runs the scoped search, writes one row per issue and registers a
 * change filter backed by checkItemChanges. validateMatchingIssueRoots, the public getIssueCache
 * and getIssueTreeIndex all go through the private getIssueCache, which stores a cache object, the
 * DataVersion it was checked at and a token under related context keys, and uses item version
 * updates to reuse, clear or partly invalidate it.
 */
package com.almworks.jira.structure.extension.generator;

import com.almworks.integers.AbstractWritableLongObjMap;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableLongSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.extender.IntArrayTreeIndex;
import com.almworks.jira.structure.extension.generator.extender.IntTreeIndex;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.row.RowUtil;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.almworks.structure.commons.lucene.reader.IssueIndexReader;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.Query;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneratorUtil {
  private static final Logger logger = LoggerFactory.getLogger(GeneratorUtil.class);

  private static final String ISSUE_CACHE_MAP_KEY = "issueCacheMap";
  private static final String ISSUE_CACHE_VERSION_KEY = "issueCacheVersion";
  private static final String ISSUE_CACHE_TOKEN_KEY = "issueCacheToken";

  private static final String ISSUE_TREE_KEY = "issueTree";
  private static final String ISSUE_TREE_VERSION_KEY = "issueTreeVersion";
  private static final String ISSUE_TREE_TOKEN_KEY = "issueTreeToken";

  /**
   * Changes to items of these types make the JQL fragment's change filter report a change without
   * running any issue search.
   */
  private static final Set<String> JQL_AFFECTING_ITEM_TYPES = new HashSet<>(Arrays.asList(
    "com.almworks.jira.structure:type-sprint",
    "com.almworks.jira.structure:type-version",
    "com.almworks.jira.structure:type-project",
    "com.almworks.jira.structure:type-project-component"
  ));

  @Nullable
  public static String getTextQueryParameter(@NotNull Map<String, Object> form, String queryParameter, @NotNull
    ErrorCollection errors, @NotNull I18nHelper i18n) {

    String text = StructureUtil.getSingleParameter(form, queryParameter);
    // A missing parameter (null) adds no error; only a present but blank value is reported, and it
    // is still returned to the caller.
    if (StringUtils.isBlank(text) && text != null) {
      errors.addError(queryParameter, i18n.getText("s.ext.gen.text.param.text.error.no-text"));
    }

    return text;
  }

  /**
   * Drops every value found in removedBuffer and empties the buffer; the result may be the same
   * array changed in place or a new one, so callers must use the returned array.
   */
  @NotNull
  private static LongArray remove(@NotNull LongArray result, @NotNull WritableLongSet removedBuffer) {
    if (removedBuffer.isEmpty()) {
      return result;
    }
    // With fewer than 6 removals, removeAll works in place; otherwise survivors are copied in
    // order into a new array sized size minus removals, clamped at 0 (10 items and 7 removals
    // gives capacity 3).
    if (removedBuffer.size() < 6) { // few removals: remove in place
      result.removeAll(removedBuffer);
    } else {
      LongArray newResult = new LongArray(Math.max(0, result.size() - removedBuffer.size()));
      for (LongIterator it: result) {
        long v = it.value();
        if (!removedBuffer.contains(v))
          newResult.add(v);
      }
      result = newResult;
    }
    removedBuffer.clear();
    return result;
  }

  @NotNull
  public static LongArray removeOutOfScopeIssues(@NotNull LongArray issues, @NotNull ProjectScopeCache scopeCache) {
    LongOpenHashSet removed = new LongOpenHashSet();
    // The scope cache fills removed with the ids in issues that lie outside the configured scope.
    scopeCache.collectOutOfScopeIssues(issues, removed);
    return remove(issues, removed);
  }

  /**
   * Adds one row per found issue in search order and returns the number of distinct issues; for a
   * search returning 3, 1, 3 it writes three rows and returns 2.
   */
  public static int createJQLFragment(@NotNull Query query, int expectedCount,
    @NotNull StructureGenerator.GenerationContext context, @NotNull ItemForestBuilder builder,
    @NotNull StructurePluginHelper helper, @NotNull ProjectScopeCache scopeCache) throws SearchException
  {
    StructureConfiguration configuration = helper.getConfiguration();
    final Query scopedQuery;

    if (configuration.isEnabledForAllProjects()) {
      scopedQuery = query;
    } else {
      final JqlQueryBuilder jqb = JqlQueryBuilder.newBuilder(query);
      configuration.addConfigurationScopeClause(jqb.where());
      scopedQuery = jqb.buildQuery();
    }

    final LongArray issuesSeen = helper.searchAndSortQuery(scopedQuery, expectedCount);
    for (LongIterator it : issuesSeen)
      builder.nextRow(CoreIdentities.issue(it.value()));

    // Sorting happens after rows are written, so row order follows the search while
    // checkItemChanges can binary-search the ids.
    issuesSeen.sortUnique();
    // The filter gets the unscoped query; scope is applied there through removeOutOfScopeIssues
    // instead.
    context.addItemChangeFilter((itemIds, ctx) -> {
      return itemIds.stream().anyMatch(id -> JQL_AFFECTING_ITEM_TYPES.contains(id.getItemType()))
        || checkItemChanges(itemIds, issuesSeen, query, scopeCache, helper);
    });
    return issuesSeen.size();
  }

  /**
   * Reports a change when any changed issue is already in the fragment, or any changed in-scope
   * issue now matches the query; a failed search counts as a change.
   */
  private static boolean checkItemChanges(
    @NotNull Set<ItemIdentity> itemIds, @NotNull LongArray issuesSeen, @NotNull Query query,
    @NotNull ProjectScopeCache scopeCache, @NotNull StructurePluginHelper helper)
  {
    LongArray issues = new LongArray();
    for (ItemIdentity itemId : itemIds) {
      if (CoreIdentities.isIssue(itemId)) {
        if (issuesSeen.binarySearch(itemId.getLongId()) >= 0)
          return true;
        issues.add(itemId.getLongId());
      }
    }
    if (issues.isEmpty())
      return false;
    issues = removeOutOfScopeIssues(issues, scopeCache);
    if (issues.isEmpty())
      return false;
    LongArray match = new LongArray();
    // The issues are sorted before matchIssuesSorted is called.
    issues.sort();
    try {
      helper.matchIssuesSorted(issues, query, true, match);
    } catch (SearchException e) {
      logger.warn("error checking issues", e);
      return true;
    }
    return match.size() > 0;
  }

  /**
   * Returns the issue ids among the rows in roots that match the query, caching a per-issue
   * boolean under key "cmir" with the query text as token, so a different query starts a fresh
   * cache and only uncached issues are searched.
   */
  public static LongSet validateMatchingIssueRoots(@NotNull LongSizedIterable roots,
    @NotNull StructureGenerator.GenerationContext context, @NotNull Query query,
    @NotNull StructurePluginHelper helper)
  {
    LongObjHppcOpenHashMap<Boolean> cache = getIssueCache(context, "cmir", query.toString());
    final LongOpenHashSet result = LongOpenHashSet.createForAdd(roots.size());
    LongArray missingIssues = context.previewForest().reduceOverRows(roots, null, (row, missing) -> {
      ItemIdentity itemId = row.getItemId();
      if (CoreIdentities.isIssue(itemId)) {
        if (cache.containsKey(itemId.getLongId())) {
          // lget reads the value found by the preceding containsKey lookup.
          if (Boolean.TRUE.equals(cache.lget()))
            result.add(itemId.getLongId());
        } else {
          if (missing == null)
            missing = new LongArray();
          missing.add(itemId.getLongId());
        }
      }
      return missing;
    });
    if (missingIssues != null) {
      try {
        helper.matchIssues(missingIssues, query, true, result);
        for (LongIterator it : missingIssues)
          cache.put(it.value(), result.contains(it.value()));
      } catch (SearchException e) {
        logger.warn("error checking issues", e);
        // On failure nothing is cached and an empty set is returned.
        result.clear();
      }
    }
    return result;
  }

  /**
   * Issue-id map namespaced by key; a changed token replaces it, and updated issues are passed to
   * removeAll.
   */
  @NotNull
  public static <V> LongObjHppcOpenHashMap<V> getIssueCache(@NotNull StructureGenerator.GenerationContext context,
    @Nullable Object key, @Nullable Object token) {
    return getIssueCache(context, key, token, ISSUE_CACHE_MAP_KEY, ISSUE_CACHE_TOKEN_KEY, ISSUE_CACHE_VERSION_KEY,
      LongObjHppcOpenHashMap::new, LongObjHppcOpenHashMap::clear, AbstractWritableLongObjMap::removeAll, null, null);
  }

  /**
   * Tree index with no key or token; on a partial update it invalidates the changed issues and
   * removes the ids that parentIds returns for them.
   */
  @NotNull
  public static IntTreeIndex getIssueTreeIndex(@NotNull StructureGenerator.GenerationContext context,
    @NotNull Function<? super LongSizedIterable, ? extends LongIterable> parentIds)
  {
    return getIssueCache(context, null, null, ISSUE_TREE_KEY, ISSUE_TREE_TOKEN_KEY, ISSUE_TREE_VERSION_KEY,
      IntArrayTreeIndex::new, IntTreeIndex::clear, IntTreeIndex::invalidate, parentIds, IntTreeIndex::remove);
  }
  
  /**
   * A cache with a matching token and no item changes since its stored version is returned as is;
   * a full update clears it, a partial one invalidates the changed issue ids; without a usable
   * stored cache a new one is created and stored.
   */
  private static <V> V getIssueCache(@NotNull StructureGenerator.GenerationContext context, @Nullable Object key,
    @Nullable Object token, @NotNull String mapKey, @NotNull String tokenKey, @NotNull String versionKey,
    @NotNull Supplier<V> create, @NotNull Consumer<V> clear, @NotNull BiConsumer<V, LongSet> invalidate,
    @Nullable Function<? super LongSizedIterable, ? extends LongIterable> parentIds,
    @Nullable BiConsumer<V, ? super LongIterable> remove)
  {
    // The result is also stored as a temp object, so repeated calls during one evaluation return it directly
    if (key != null) {
      // A key of "cmir" gives entries such as "issueCacheMap:cmir", keeping caches with different
      // keys apart.
      mapKey = mapKey + ':' + key;
      tokenKey = tokenKey + ':' + key;
      versionKey = versionKey + ':' + key;
    }
    // A null token becomes the token key string, so callers without a token match it from the
    // second call on.
    token = StructureUtil.nnv(token, tokenKey);
    V cache = context.getTempObject(mapKey);
    if (cache != null)
      return cache;

    cache = context.getObject(mapKey);
    DataVersion cacheVersion = context.getObject(versionKey);

    Object cacheToken = context.getObject(tokenKey);
    // Without a stored version, the update is taken with no base version; the checks below then
    // always create a new cache.
    ItemVersionUpdate itemsUpdate =
      cacheVersion == null ? context.itemsUpdate() : context.itemsUpdate(cacheVersion);
    if (cache != null && cacheVersion != null && cacheToken != null && itemsUpdate.isEmpty()
      && cacheToken.equals(token)) {
      return cache;
    }

    if (cache != null && cacheVersion != null && cacheToken != null && cacheToken.equals(token)) {
      if (itemsUpdate.isFull()) {
        clear.accept(cache);
      } else {
        Set<ItemIdentity> items = itemsUpdate.getAffectedItems();
        // Only issue items are invalidated; other changed item types are ignored.
        LongOpenHashSet issues = new LongOpenHashSet(items.size());
        for (ItemIdentity itemId : items)
          if (CoreIdentities.isIssue(itemId))
            issues.add(itemId.getLongId());

        invalidate.accept(cache, issues);
        if (parentIds != null && remove != null) {
          LongIterable parents = parentIds.apply(issues);
          remove.accept(cache, parents);
        }
      }
    } else {
      cache = create.get();
      context.putObject(mapKey, cache);
    }
    // Recording the update's version makes the next evaluation see only changes made after this
    // point.
    context.putTempObject(mapKey, cache);
    context.putObject(versionKey, itemsUpdate.getVersion());
    context.putObject(tokenKey, token);
    return cache;
  }

  /**
   * Collects the visible issue rows whose ids are not yet in issueCache and reads them from the
   * index in one batch before merging them into the cache.
   */
  public static <V> void readIssueFieldsFromIndex(@NotNull LongSizedIterable rowIds, @NotNull ItemForest forest,
    @NotNull IssueIndexReader<V> indexReader,
    @NotNull StructureLuceneHelper luceneHelper, @NotNull LongObjHppcOpenHashMap<V> issueCache,
    @Nullable Query query)
  {
    LongOpenHashSet issueSet =
      forest.reduceOverRows(rowIds, null, (row, set) -> {
        if (RowUtil.isVisibleIssue(row)) {
          if (!issueCache.containsKey(row.getItemId().getLongId())) {
            // The set is created only when a missing issue is met, so a null result means no index
            // read is needed.
            if (set == null)
              set = LongOpenHashSet.createForAdd(rowIds.size());
            set.add(row.getItemId().getLongId());
          }
        }
        return set;
      });
    if (issueSet != null) {
      indexReader.readIssues(issueSet, query, luceneHelper);
      indexReader.mergeValuesInto(issueCache);
    }
  }

  /**
   * Only a GeneratorDriver.ActionContext that reports it allows manual adjustment; any other
   * context gives false.
   */
  public static boolean isManualAdjustmentPossible(StructureGenerator.HandlingContext context) {
    return context instanceof GeneratorDriver.ActionContext
      && ((GeneratorDriver.ActionContext) context).isManualAdjustmentPossible();
  }

  public static String getErrorMessageWithManualAdjustmentSuggestion(StructureGenerator.HandlingContext context,
    String messageKey, Object... args) {
    String message = StructureUtil.getTextInCurrentUserLocale(messageKey, args);

    // The localized message is wrapped in the suggest-adjustment text, passed to it as its
    // argument.
    if (isManualAdjustmentPossible(context)) {
      message = StructureUtil
        .getTextInCurrentUserLocale("s.ext.gen.block.suggest-adjustment", new Object[] {message});
    }

    return message;
  }

  @NotNull
  public static <K, V> V computeTempIfAbsent(StructureGenerator.GenerationContext ctx, K key, Function<K, V> create) {
    V value = ctx.getTempObject(key);
    if (value == null) {
      value = Objects.requireNonNull(create.apply(key));
      ctx.putTempObject(key, value);
    }
    return value;
  }

}
