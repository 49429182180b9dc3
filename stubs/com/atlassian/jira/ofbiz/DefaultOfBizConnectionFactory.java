// Stand-in for the Jira host API: JDBC connections to the host database (H2; URL from system property jira.db.url).
package com.atlassian.jira.ofbiz;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public final class DefaultOfBizConnectionFactory {
  private static final DefaultOfBizConnectionFactory INSTANCE = new DefaultOfBizConnectionFactory();
  private static final String DEFAULT_URL = "jdbc:h2:mem:jira;DB_CLOSE_DELAY=-1";

  private DefaultOfBizConnectionFactory() {
  }

  public static DefaultOfBizConnectionFactory getInstance() {
    return INSTANCE;
  }

  /** A new connection; the caller closes it. */
  public Connection getConnection() throws SQLException {
    return DriverManager.getConnection(System.getProperty("jira.db.url", DEFAULT_URL));
  }
}
