package com.almworks.jira.structure.api.structure.favorite;

/**
 * Keeps the structures users have marked as favourite. Its data goes with backups and is cleaned
 * up with the structures.
 */
public interface StructureFavoriteManager {
}
