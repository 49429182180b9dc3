package com.almworks.structure.commons.db;

import com.almworks.structure.commons.lifecycle.AOInitializer;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.plugin.PluginAccessor;
import net.java.ao.RawEntity;
import net.java.ao.schema.Table;
import org.apache.commons.codec.digest.DigestUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.sql.*;
import java.util.Locale;

/**
 * Reaches the entity tables through the host's database connection. The tables are named the way
 * the host's ActiveObjects names them: "AO_", the last six hex digits of the MD5 of the plug-in key,
 * "_" and the entity's {@link Table} name.
 */
public abstract class AOBasedDatabaseProviderBase implements StructureDatabaseProvider {
  private final AOInitializer myAOInitializer;
  private volatile String myTablePrefix;

  protected AOBasedDatabaseProviderBase(AOInitializer aoInitializer, ActiveObjects ao, AOLock aoLock,
    PluginAccessor pluginAccessor)
  {
    myAOInitializer = aoInitializer;
  }

  @NotNull
  protected abstract String getPluginKey();

  @NotNull
  @Override
  public Connection getConnection() throws SQLException {
    if (!myAOInitializer.isInitialized()) {
      throw new SQLException("database service of " + getPluginKey() + " is not initialized");
    }
    return DefaultOfBizConnectionFactory.getInstance().getConnection();
  }

  @NotNull
  @Override
  public String getTableName(@NotNull Class<? extends RawEntity<?>> entityType) {
    String prefix = myTablePrefix;
    if (prefix == null) {
      String hash = DigestUtils.md5Hex(getPluginKey());
      myTablePrefix = prefix = "AO_" + hash.substring(hash.length() - 6).toUpperCase(Locale.ROOT) + "_";
    }
    Table table = entityType.getAnnotation(Table.class);
    String name = table != null ? table.value() : entityType.getSimpleName();
    return prefix + name.toUpperCase(Locale.ROOT);
  }

  @NotNull
  @Override
  public PreparedStatement preparedStatement(@NotNull Connection connection, @NotNull String sql) throws SQLException {
    return connection.prepareStatement(sql);
  }

  @Override
  public void setParameter(@NotNull PreparedStatement statement, int index, @Nullable Object value) throws SQLException {
    if (value == null) {
      statement.setNull(index, Types.VARCHAR);
    } else {
      statement.setObject(index, value);
    }
  }

  @NotNull
  @Override
  public ResultSet setParametersAndExecuteQuery(@NotNull PreparedStatement statement, Object... values) throws SQLException {
    for (int i = 0; i < values.length; i++) {
      setParameter(statement, i + 1, values[i]);
    }
    return statement.executeQuery();
  }

  @Override
  public void enableManualIDsProcessing(@NotNull Class<? extends RawEntity<?>> entityType) {
    // identity columns take given IDs as they are; the identity is moved past them when disabled
  }

  /**
   * Moves the identity of the table past the greatest ID, so that generated IDs don't hit restored ones.
   */
  @Override
  public void disableManualIDsProcessing(@NotNull Class<? extends RawEntity<?>> entityType) throws SQLException {
    String table = getTableName(entityType);
    try (Connection connection = getConnection(); Statement st = connection.createStatement()) {
      long next;
      try (ResultSet rs = st.executeQuery("SELECT MAX(ID) FROM " + table)) {
        next = rs.next() ? rs.getLong(1) + 1 : 1;
      }
      st.executeUpdate("ALTER TABLE " + table + " ALTER COLUMN ID RESTART WITH " + next);
    }
  }
}
