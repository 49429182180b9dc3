package com.almworks.jira.structure.api.structure.favorite;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the structures users have marked as favourite. Its data goes with backups and is cleaned
 * up with the structures.
 */
public interface StructureFavoriteManager {
  /** Marks the structure as a favourite of the user, or unmarks it. */
  void setFavorite(long structureId, @NotNull String userKey, boolean favorite);
}
