// Stand-in for the ActiveObjects host service: the plug-in's entity store (declaration only).
package com.atlassian.activeobjects.external;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public interface ActiveObjects {
  <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

  void delete(RawEntity<?>... entities);

  /** Deletes the rows matching the SQL criteria; returns their count. */
  <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters);

  <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

  /** Reads the rows of the query one by one, without keeping them. */
  <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback);

  <K> int count(Class<? extends RawEntity<K>> type);
}
