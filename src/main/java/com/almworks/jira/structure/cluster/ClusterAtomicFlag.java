package com.almworks.jira.structure.cluster;

import com.almworks.jira.structure.db.AtomicFlagAO;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.AOUtil;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.util.StrongLazyReference;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import net.java.ao.DBParam;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Atomic flag for the cluster node exclusive work
 */
public class ClusterAtomicFlag {
  private final AOHelper myAOHelper;
  private final StructureDatabaseProvider myDbProvider;
  private final StrongLazyReference<String> myCASSql;
  private final StrongLazyReference<String> myCASSqlWithNull;
  private final String myKey;

  public ClusterAtomicFlag(@NotNull AOHelper aoHelper, @NotNull StructureDatabaseProvider provider, @NotNull String key) {
    myAOHelper = aoHelper;
    myDbProvider = provider;
    myCASSql = myAOHelper.sql("UPDATE %s SET %s = ? WHERE %s = ? AND %s = ?", AtomicFlagAO.class, "C_VALUE", "C_KEY", "C_VALUE");
    myCASSqlWithNull = myAOHelper.sql("UPDATE %s SET %s = ? WHERE %s = ? AND %s is NULL", AtomicFlagAO.class, "C_VALUE", "C_KEY", "C_VALUE");
    myKey = key;
  }

  /**
   * Compare and set operation.
   * Initialize the flag with newVal if the flag is not inited
   * @throws StorageSubsystemException sql error
   * @return true if operation was successful (oldVal was equal to actual value in the database)
   */
  public boolean cas(@Nullable String oldVal, @Nullable String newVal) throws StorageSubsystemException {
    // If no row exists, the flag is created with newVal whatever oldVal is. If another node
    // creates the row first, init returns false.
    return hasValue() ? cas0(oldVal, newVal) : init(newVal);
  }

  private boolean cas0(@Nullable String oldVal, @Nullable String newVal) throws StorageSubsystemException {
    //empty string and null are treated as equal
    oldVal = Util.emptyToNull(oldVal);
    newVal = Util.emptyToNull(newVal);
    final int updated;
    //NULL can't be matched with '=', so a separate query is used when the old value is null
    boolean withNull = oldVal == null;
    try (Connection connection =  myAOHelper.getConnection();
         PreparedStatement ps = myDbProvider.preparedStatement(connection, withNull? myCASSqlWithNull.get(): myCASSql.get())) {
      myDbProvider.setParameter(ps, 1, newVal);
      myDbProvider.setParameter(ps, 2, myKey);
      if (!withNull) {
        // Parameter 3 exists only in the '=' query. The IS NULL query has two parameters.
        myDbProvider.setParameter(ps, 3, oldVal);
      }
      updated = ps.executeUpdate();
    } catch (SQLException e) {
      throw new StorageSubsystemException("Failed to execute " + myKey + " flag update", e);
    }
    // The key should identify at most one row. More than one updated row is reported as an error
    // instead of a success.
    if (updated > 1) throw new StorageSubsystemException("CAS error: duplicated flag key" + myKey);
    return updated == 1;
  }

  private boolean init(@Nullable String value) throws StorageSubsystemException {
    try {
      myAOHelper.create(AtomicFlagAO.class, new DBParam("C_KEY", myKey),
              new DBParam("C_VALUE", Util.emptyToNull(value)));
      return true;
    } catch (StorageSubsystemException e) {
      // A concurrent insert of the same key shows up as a constraint violation and counts as a
      // lost race, not an error.
      if (AOUtil.isConstraintViolationException(e)) {
        return false;
      } else throw e;
    }
  }

  /**
   * @throws StorageSubsystemException sql error
   * @return current value of the flag or null
   */
  @Nullable
  public String get() throws StorageSubsystemException {
    AtomicFlagAO cas = myAOHelper.get(AtomicFlagAO.class, myKey);
    return cas != null? cas.getValue() : null;
  }

  /**
   * @throws StorageSubsystemException sql error
   * @return true if this flag was already initialized
   */
  public boolean hasValue() throws StorageSubsystemException {
    return myAOHelper.get(AtomicFlagAO.class, myKey) != null;
  }
}
