package com.almworks.structure.commons.db;

import net.java.ao.RawEntity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Plain JDBC access to the tables of the app's entities, for statements the entity API can't express.
 */
public interface StructureDatabaseProvider {
  @NotNull
  Connection getConnection() throws SQLException;

  /**
   * @return the name of the table that holds the given entity
   */
  @NotNull
  String getTableName(@NotNull Class<? extends RawEntity<?>> entityType);

  @NotNull
  PreparedStatement preparedStatement(@NotNull Connection connection, @NotNull String sql) throws SQLException;

  void setParameter(@NotNull PreparedStatement statement, int index, @Nullable Object value) throws SQLException;

  /**
   * Sets the given values as parameters 1..n and runs the query.
   */
  @NotNull
  ResultSet setParametersAndExecuteQuery(@NotNull PreparedStatement statement, Object... values) throws SQLException;

  /**
   * Between this call and {@link #disableManualIDsProcessing} rows of the entity may be created with given IDs.
   */
  void enableManualIDsProcessing(@NotNull Class<? extends RawEntity<?>> entityType) throws SQLException;

  void disableManualIDsProcessing(@NotNull Class<? extends RawEntity<?>> entityType) throws SQLException;
}
