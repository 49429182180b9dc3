/*
 * Keeps the trie of SJQL constraint names provided by extensions in a non-expiring local cache
 * under the single key "*", paired with the extension version it was built from. getTrie compares
 * that version with the current one, and on a mismatch it invalidates the entry and loads once
 * more. If loading fails, an empty trie tagged with the current version is returned but not
 * stored, so the next call tries to load again. clearCaches drops the entry, and there is no
 * per-user state to clear.
 */
package com.almworks.jira.structure.query;

import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.query.StructureQueryConstraint;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.lang.LexerTrie;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.fugue.Pair;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureQueryConstraintRegistryImpl implements StructureQueryConstraintRegistry, CachingComponent {
  private static final Logger log = LoggerFactory.getLogger(StructureQueryConstraintRegistryImpl.class);

  private final ExtensionService myExtensionService;
  private final Cache<String, Pair<Long, LexerTrie<SjqlConstraintToken>>> myTrieCache;

  public StructureQueryConstraintRegistryImpl(ExtensionService extensionService, SyncToolsFactory syncToolsFactory)
  {
      myExtensionService = extensionService;
      myTrieCache = syncToolsFactory.getNonExpiringLocalCache("structure-query-constraints", new ConstraintNamesTrieLoader());
  }

  @Override
  public LexerTrie<SjqlConstraintToken> getTrie() {
    final long currentVersion = myExtensionService.getStructureQueryConstraints().getVersion();

    Pair<Long, LexerTrie<SjqlConstraintToken>> cached = getTrieCached(currentVersion);

    // The cached Long is unboxed for this comparison with the current version.
    if (cached.left() == currentVersion) {
      return cached.right();
    }

    // need to re-load cache
    myTrieCache.invalidate("*");

    // Not checked again: if extensions change while loading, the stored pair carries the loader's
    // older version, and the next call reloads.
    return getTrieCached(currentVersion).right();
  }

  @Override
  public void clearCaches() {
    myTrieCache.invalidateAll();
  }

  @Override
    public void clearUserCaches(@NotNull ApplicationUser user) {
  }

  private Pair<Long, LexerTrie<SjqlConstraintToken>> getTrieCached(long currentVersion) {
    Pair<Long, LexerTrie<SjqlConstraintToken>> cached;
    try {
      cached = myTrieCache.get("*");
    } catch (Cache.LoadException e) {
      log.warn("Cannot load all structure constraints", e);
      // An empty trie with no constraint names, returned only to this caller.
      cached = Pair.pair(currentVersion, LexerTrie.create());
    }
    return cached;
  }

  private class ConstraintNamesTrieLoader implements Cache.Loader<String, Pair<Long, LexerTrie<SjqlConstraintToken>>> {
    @Override
    @NotNull
    public Pair<Long, LexerTrie<SjqlConstraintToken>> load(@NotNull String key) {
      final ExtensionService.StructureQueryConstraints extensions = myExtensionService.getStructureQueryConstraints();
      LexerTrie<SjqlConstraintToken> trie = new LexerTrie<>();

      for (Map.Entry<String, StructureQueryConstraint> entry : extensions.getConstraintsByName().entrySet()) {
        String name = entry.getKey();

        // A duplicate name replaces the earlier token, so the map's iteration order decides which
        // constraint wins; the conflict is only logged.
        LexerTrie.Entry<SjqlConstraintToken> expunged = trie.put(name, new SjqlConstraintToken(entry.getValue(), name));

        if (expunged != null) {
          String winner = entry.getValue().getClass().getName();
          String loser = expunged.getValue().getClass().getName();

          log.warn("Constraint names conflict: {} expunged {}", winner, loser);
        }
      }

      // The version is taken from the same extensions object that supplied the constraints, so the
      // pair stays consistent.
      return Pair.pair(extensions.getVersion(), trie);
    }
  }
}
