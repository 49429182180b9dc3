/*
 * Records whether a user has marked a structure as a favourite, as one row keyed by user key and
 * structure id. setFavorite first checks whether that row exists, then adds or removes it only
 * when the wanted state differs from the stored one.
 */
package com.almworks.jira.structure.structure.favorite;

import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.db.FavoriteStructuresAO;
import com.almworks.structure.commons.db.AOHelper;
import net.java.ao.DBParam;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps the favourite structures of the users in {@link FavoriteStructuresAO}, a row a user and structure.
 */
public class AOBasedStructureFavoriteManager implements StructureFavoriteManager {
  private final AOHelper myAO;

  public AOBasedStructureFavoriteManager(AOHelper ao) {
    myAO = ao;
  }

  @Override
  public synchronized void setFavorite(long structureId, @NotNull String userKey, boolean favorite) {
    AOHelper.Where user = AOHelper.whereEq(FavoriteStructuresAO.USER_KEY, userKey);
    AOHelper.Where structure = AOHelper.whereEq(FavoriteStructuresAO.STRUCTURE_ID, structureId);
    boolean present = !myAO.find(FavoriteStructuresAO.class, user, structure).isEmpty();
    // Only the two mismatched cases write anything. Setting a favourite that is already set, or
    // clearing one that is absent, does nothing.
    if (favorite && !present) {
      myAO.create(FavoriteStructuresAO.class, new DBParam(FavoriteStructuresAO.USER_KEY, userKey),
        new DBParam(FavoriteStructuresAO.STRUCTURE_ID, structureId));
    } else if (!favorite && present) {
      myAO.delete(FavoriteStructuresAO.class, user, structure);
    }
  }
}
