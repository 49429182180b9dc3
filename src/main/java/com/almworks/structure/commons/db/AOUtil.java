package com.almworks.structure.commons.db;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;

public class AOUtil {
  /**
   * Whether a unique key, primary key or other integrity constraint rejected the statement that
   * caused this exception (SQL state class 23).
   */
  public static boolean isConstraintViolationException(Throwable e) {
    for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
      if (t instanceof SQLIntegrityConstraintViolationException) return true;
      if (t instanceof SQLException) {
        String state = ((SQLException) t).getSQLState();
        if (state != null && state.startsWith("23")) return true;
      }
    }
    return false;
  }
}
