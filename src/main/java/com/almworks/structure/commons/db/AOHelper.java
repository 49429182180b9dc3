package com.almworks.structure.commons.db;

import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Throwables;
import net.java.ao.*;
import net.java.ao.schema.PrimaryKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.*;
import java.util.function.Supplier;

/**
 * Access to the app's entities through the host's ActiveObjects. Conditions are built with the
 * {@code where*} methods and always pass their values as statement parameters. Failures of the
 * database come out as {@link StorageSubsystemException}.
 */
public class AOHelper {
  private final ActiveObjects myAO;
  private final StructureDatabaseProvider myDbProvider;
  private final AOLock myLock;

  public AOHelper(ActiveObjects ao, StructureDatabaseProvider dbProvider, AOLock lock) {
    myAO = ao;
    myDbProvider = dbProvider;
    myLock = lock;
  }

  /**
   * A condition: SQL with {@code ?} placeholders and the values for them.
   */
  public static class Where {
    private final String myClause;
    private final Object[] myParams;

    private Where(String clause, Object... params) {
      myClause = clause;
      myParams = params;
    }

    @Override
    public String toString() {
      return myClause + " " + Arrays.toString(myParams);
    }
  }

  /**
   * Thrown by a stream callback to stop the stream; the stream then ends normally.
   */
  public static class Enough extends RuntimeException {
    public Enough() {
      super(null, null, false, false);
    }
  }

  public static Where whereEq(String column, @Nullable Object value) {
    return value == null ? new Where(column + " IS NULL") : new Where(column + " = ?", value);
  }

  public static Where whereLt(String column, Object value) {
    return new Where(column + " < ?", value);
  }

  public static Where whereLtEq(String column, Object value) {
    return new Where(column + " <= ?", value);
  }

  public static Where whereGtEq(String column, Object value) {
    return new Where(column + " >= ?", value);
  }

  public static Where whereIn(String column, Collection<?> values) {
    return values.isEmpty() ? new Where("1 = 0") : new Where(column + " IN (" + placeholders(values.size()) + ")", values.toArray());
  }

  public static Where whereNotIn(String column, Collection<?> values) {
    return values.isEmpty() ? new Where("1 = 1") : new Where(column + " NOT IN (" + placeholders(values.size()) + ")", values.toArray());
  }

  private static String placeholders(int count) {
    return String.join(", ", Collections.nCopies(count, "?"));
  }

  private static Where and(Where[] where) {
    if (where.length == 0) return new Where("1 = 1");
    if (where.length == 1) return where[0];
    StringJoiner clause = new StringJoiner(" AND ");
    List<Object> params = new ArrayList<>();
    for (Where w : where) {
      clause.add("(" + w.myClause + ")");
      params.addAll(Arrays.asList(w.myParams));
    }
    return new Where(clause.toString(), params.toArray());
  }

  /**
   * @return the entity with this primary key, or null if there is none
   */
  @Nullable
  public <T extends RawEntity<K>, K> T get(Class<T> type, K id) {
    T[] found = run(() -> myAO.find(type, selectAllFields(type).where(primaryKey(type) + " = ?", id)));
    return found.length == 0 ? null : found[0];
  }

  @NotNull
  public <T extends RawEntity<K>, K> List<T> find(Class<T> type, Where... where) {
    return Arrays.asList(run(() -> myAO.find(type, selectWhere(type, true, where))));
  }

  public <T extends RawEntity<K>, K> int count(Class<T> type) {
    return run(() -> myAO.count(type));
  }

  @NotNull
  public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
    return run(() -> myAO.create(type, params));
  }

  /**
   * Creates a row with the given ID instead of a generated one.
   */
  public <T extends Entity> int createWithID(Class<T> type, int id, DBParam... params) {
    DBParam[] all = Arrays.copyOf(params, params.length + 1);
    all[params.length] = new DBParam("ID", id);
    return create(type, all).getID();
  }

  public <T extends RawEntity<K>, K> void delete(Class<T> type, K id) {
    run(() -> myAO.deleteWithSQL(type, primaryKey(type) + " = ?", id));
  }

  @SafeVarargs
  public final <T extends RawEntity<K>, K> void delete(Class<T> type, T... entities) {
    run(() -> {
      myAO.delete(entities);
      return null;
    });
  }

  /**
   * Deletes all rows of the entity.
   */
  public <T extends RawEntity<K>, K> int delete(Class<T> type) {
    return delete(type, new Where[0]);
  }

  /**
   * @return the number of deleted rows
   */
  public <T extends RawEntity<K>, K> int delete(Class<T> type, Where... where) {
    Where condition = and(where);
    return deleteWithSQL(type, condition.myClause, condition.myParams);
  }

  public <T extends RawEntity<K>, K> int deleteWithSQL(Class<T> type, String criteria, Object... params) {
    return run(() -> myAO.deleteWithSQL(type, criteria, params));
  }

  /**
   * @return a condition on the ID column of an {@link Entity}, for one parameter
   */
  public String idEquals() {
    return "ID = ?";
  }

  public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<? super T, ?> callback, Where... where) {
    stream(type, selectWhere(type, true, where), callback);
  }

  /**
   * Passes each row of the query to the callback, until the rows end or the callback throws {@link Enough}.
   */
  public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<? super T, ?> callback) {
    try {
      EntityStreamCallback<T, K> rowCallback = callback::onRowRead;
      run(() -> {
        myAO.stream(type, query, rowCallback);
        return null;
      });
    } catch (Enough e) {
      // stopped by the callback
    } catch (StorageSubsystemException e) {
      if (Throwables.getCausalChain(e).stream().noneMatch(t -> t instanceof Enough)) throw e;
    }
  }

  @NotNull
  public Query selectAllFields(Class<? extends RawEntity<?>> type) {
    Set<String> columns = new LinkedHashSet<>();
    if (Entity.class.isAssignableFrom(type)) columns.add("ID");
    for (Method method : type.getMethods()) {
      PrimaryKey pk = method.getAnnotation(PrimaryKey.class);
      if (pk != null) columns.add(pk.value());
      Accessor accessor = method.getAnnotation(Accessor.class);
      if (accessor != null) columns.add(accessor.value());
    }
    return Query.select(String.join(",", columns));
  }

  /**
   * @param allFields whether to read all columns or only the primary key
   */
  @NotNull
  public Query selectWhere(Class<? extends RawEntity<?>> type, boolean allFields, Where... where) {
    Query query = allFields ? selectAllFields(type) : Query.select(primaryKey(type));
    if (where.length == 0) return query;
    Where condition = and(where);
    return query.where(condition.myClause, condition.myParams);
  }

  public static void save(RawEntity<?> entity) {
    run(() -> {
      entity.save();
      return null;
    });
  }

  /**
   * Formats SQL on first use: each entity class among the arguments becomes its table name, any other
   * argument (a column name) stays as it is.
   */
  @NotNull
  public StrongLazyReference<String> sql(String format, Object... args) {
    return StrongLazyReference.create(() -> {
      Object[] names = new Object[args.length];
      for (int i = 0; i < args.length; i++) {
        Object arg = args[i];
        //noinspection unchecked
        names[i] = arg instanceof Class ? myDbProvider.getTableName((Class<? extends RawEntity<?>>) arg) : arg;
      }
      return String.format(format, names);
    });
  }

  @NotNull
  public Connection getConnection() throws SQLException {
    return myDbProvider.getConnection();
  }

  /**
   * @return true while the database content is being replaced
   */
  public boolean isLocked() {
    return myLock.isLocked();
  }

  private static String primaryKey(Class<?> type) {
    for (Method method : type.getMethods()) {
      PrimaryKey pk = method.getAnnotation(PrimaryKey.class);
      if (pk != null) return pk.value();
    }
    return "ID";
  }

  private static <R> R run(Supplier<R> action) {
    try {
      return action.get();
    } catch (StorageSubsystemException | Enough e) {
      throw e;
    } catch (RuntimeException e) {
      throw new StorageSubsystemException(e);
    }
  }
}
