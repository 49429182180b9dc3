// Stand-in for the ActiveObjects host service: the plug-in's entities as rows of tables in the host's H2 database, read through dynamic proxies.
package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import net.java.ao.*;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Ignore;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import org.apache.commons.codec.digest.DigestUtils;

import java.lang.reflect.*;
import java.sql.*;
import java.util.*;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * A table is named as the commons AOHelper expects: "AO_", the last six hex digits of the MD5 of the plug-in key, "_"
 * and the entity's @Table name (else its simple name), upper case. Its columns are the names of the @Accessor, @Mutator
 * and @PrimaryKey annotations, or of the getters and setters that have none. Tables are made on first use, or by
 * {@link #migrate}. All values go to the database as statement parameters.
 */
public class HostActiveObjects implements ActiveObjects {
  private final String myTablePrefix;
  private final Map<Class<?>, Schema> mySchemas = new ConcurrentHashMap<>();

  public HostActiveObjects(String pluginKey) {
    String hash = DigestUtils.md5Hex(pluginKey);
    myTablePrefix = "AO_" + hash.substring(hash.length() - 6).toUpperCase(Locale.ROOT) + "_";
  }

  /** Makes the tables of the entities, as the host does for the entities of the plug-in's ao module. */
  @SafeVarargs
  public final void migrate(Class<? extends RawEntity<?>>... types) {
    for (Class<? extends RawEntity<?>> type : types) {
      schema(type);
    }
  }

  @Override
  public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
    Schema schema = schema(type);
    String columns = Arrays.stream(params).map(p -> p.getField().toUpperCase(Locale.ROOT)).collect(Collectors.joining(", "));
    String sql = "INSERT INTO " + schema.myTable + " (" + columns + ") VALUES (" + String.join(", ", Collections.nCopies(params.length, "?")) + ")";
    if (params.length == 0) sql = "INSERT INTO " + schema.myTable + " DEFAULT VALUES";
    Object id = null;
    try (Connection c = connection(); PreparedStatement st = c.prepareStatement(sql, new String[] {schema.myPrimaryKey})) {
      for (int i = 0; i < params.length; i++) {
        st.setObject(i + 1, toDatabase(params[i].getValue()));
        if (params[i].getField().equalsIgnoreCase(schema.myPrimaryKey)) id = params[i].getValue();
      }
      st.executeUpdate();
      try (ResultSet keys = st.getGeneratedKeys()) {
        if (id == null && keys.next()) id = keys.getObject(1);
      }
    } catch (SQLException e) {
      throw new ActiveObjectsSqlException(sql, e);
    }
    T[] created = find(type, Query.select("*").where(schema.myPrimaryKey + " = ?", id));
    return created[0];
  }

  @Override
  public void delete(RawEntity<?>... entities) {
    for (RawEntity<?> entity : entities) {
      Row row = (Row) Proxy.getInvocationHandler(entity);
      execute("DELETE FROM " + row.mySchema.myTable + " WHERE " + row.mySchema.myPrimaryKey + " = ?", row.id());
    }
  }

  @Override
  public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
    return execute("DELETE FROM " + schema(type).myTable + " WHERE " + criteria, parameters);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
    List<T> found = new ArrayList<>();
    stream(type, query, found::add);
    return found.toArray((T[]) java.lang.reflect.Array.newInstance(type, found.size()));
  }

  @Override
  public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
    Schema schema = schema(type);
    Set<String> fields = Arrays.stream(query.getFields()).map(f -> f.trim().toUpperCase(Locale.ROOT)).collect(Collectors.toCollection(LinkedHashSet::new));
    if (fields.isEmpty() || fields.contains("*")) fields = new LinkedHashSet<>(schema.myColumns.keySet());
    fields.add(schema.myPrimaryKey);
    // Any joins and group clause of the query are left out of this SQL, unlike ActiveObjects,
    // which adds them to the statement it runs.
    StringBuilder sql = new StringBuilder("SELECT ").append(query.isDistinct() ? "DISTINCT " : "").append(String.join(", ", fields))
      .append(" FROM ").append(schema.myTable);
    List<Object> params = new ArrayList<>();
    if (query.getWhereClause() != null) {
      sql.append(" WHERE ").append(query.getWhereClause());
      if (query.getWhereParams() != null) params.addAll(Arrays.asList(query.getWhereParams()));
    }
    if (query.getOrderClause() != null) sql.append(" ORDER BY ").append(query.getOrderClause());
    if (query.getLimit() >= 0) {
      sql.append(" LIMIT ?");
      params.add(query.getLimit());
    }
    if (query.getOffset() > 0) {
      sql.append(" OFFSET ?");
      params.add(query.getOffset());
    }
    try (Connection c = connection(); PreparedStatement st = statement(c, sql.toString(), params.toArray()); ResultSet rs = st.executeQuery()) {
      while (rs.next()) {
        Map<String, Object> values = new HashMap<>();
        for (String field : fields) {
          values.put(field, schema.read(rs, field));
        }
        callback.onRowRead(schema.proxy(type, values));
      }
    } catch (SQLException e) {
      throw new ActiveObjectsSqlException(sql.toString(), e);
    }
  }

  @Override
  public <K> int count(Class<? extends RawEntity<K>> type) {
    String sql = "SELECT COUNT(*) FROM " + schema(type).myTable;
    try (Connection c = connection(); PreparedStatement st = c.prepareStatement(sql); ResultSet rs = st.executeQuery()) {
      rs.next();
      return rs.getInt(1);
    } catch (SQLException e) {
      throw new ActiveObjectsSqlException(sql, e);
    }
  }

  private static Connection connection() throws SQLException {
    return DefaultOfBizConnectionFactory.getInstance().getConnection();
  }

  private static PreparedStatement statement(Connection c, String sql, Object... params) throws SQLException {
    PreparedStatement st = c.prepareStatement(sql);
    for (int i = 0; i < params.length; i++) {
      st.setObject(i + 1, toDatabase(params[i]));
    }
    return st;
  }

  private static int execute(String sql, Object... params) {
    try (Connection c = connection(); PreparedStatement st = statement(c, sql, params)) {
      return st.executeUpdate();
    } catch (SQLException e) {
      throw new ActiveObjectsSqlException(sql, e);
    }
  }

  private static Object toDatabase(Object value) {
    if (value instanceof RawEntity) return ((Row) Proxy.getInvocationHandler(value)).id();
    if (value instanceof Enum) return ((Enum<?>) value).name();
    if (value instanceof Date && !(value instanceof Timestamp)) return new Timestamp(((Date) value).getTime());
    return value;
  }

  private Schema schema(Class<?> type) {
    return mySchemas.computeIfAbsent(type, t -> {
      Schema schema = new Schema(t);
      // The table is made only if it does not exist yet; a table that already exists keeps its
      // columns even when the entity has gained new ones, unlike the migration of ActiveObjects,
      // which alters the table to match the entity.
      execute(schema.createSql());
      return schema;
    });
  }

  /** The table of an entity type: its columns with their Java types, and which method reads or writes which. */
  private class Schema {
    final String myTable;
    String myPrimaryKey = "ID";
    boolean myAutoIncrement;
    final Map<String, Class<?>> myColumns = new LinkedHashMap<>();
    final Map<String, Integer> myLengths = new HashMap<>();
    final Map<Method, String> myGetters = new HashMap<>();
    final Map<Method, String> mySetters = new HashMap<>();

    Schema(Class<?> type) {
      Table table = type.getAnnotation(Table.class);
      myTable = myTablePrefix + (table != null ? table.value() : type.getSimpleName()).toUpperCase(Locale.ROOT);
      for (Method m : type.getMethods()) {
        if (m.isAnnotationPresent(Ignore.class) || m.isDefault() || Modifier.isStatic(m.getModifiers())) continue;
        String name = m.getName();
        String property = name.startsWith("is") ? name.substring(2) : name.length() > 3 ? name.substring(3) : null;
        String column = m.isAnnotationPresent(Accessor.class) ? m.getAnnotation(Accessor.class).value()
          : m.isAnnotationPresent(Mutator.class) ? m.getAnnotation(Mutator.class).value()
          : m.isAnnotationPresent(PrimaryKey.class) ? m.getAnnotation(PrimaryKey.class).value() : property;
        if (column == null) continue;
        column = column.toUpperCase(Locale.ROOT);
        boolean setter = m.getParameterCount() == 1 && m.getReturnType() == void.class;
        if (!setter && m.getParameterCount() != 0) continue;
        (setter ? mySetters : myGetters).put(m, column);
        myColumns.putIfAbsent(column, setter ? m.getParameterTypes()[0] : m.getReturnType());
        if (m.isAnnotationPresent(StringLength.class)) myLengths.put(column, m.getAnnotation(StringLength.class).value());
        if (m.isAnnotationPresent(PrimaryKey.class)) {
          myPrimaryKey = column;
          myAutoIncrement = m.isAnnotationPresent(AutoIncrement.class);
        }
      }
    }

    String createSql() {
      StringJoiner columns = new StringJoiner(", ");
      myColumns.forEach((column, type) -> columns.add(column + " " + sqlType(column, type)
        + (column.equals(myPrimaryKey) ? (myAutoIncrement ? " GENERATED BY DEFAULT AS IDENTITY" : "") + " PRIMARY KEY" : "")));
      return "CREATE TABLE IF NOT EXISTS " + myTable + " (" + columns + ")";
    }

    private String sqlType(String column, Class<?> type) {
      if (type == int.class || type == Integer.class || RawEntity.class.isAssignableFrom(type)) return "INTEGER";
      if (type == long.class || type == Long.class) return "BIGINT";
      if (type == boolean.class || type == Boolean.class) return "BOOLEAN";
      if (type == double.class || type == Double.class || type == float.class || type == Float.class) return "DOUBLE PRECISION";
      if (Date.class.isAssignableFrom(type)) return "TIMESTAMP";
      int length = myLengths.getOrDefault(column, 255);
      return length == StringLength.UNLIMITED ? "CLOB" : "VARCHAR(" + length + ")";
    }

    Object read(ResultSet rs, String column) throws SQLException {
      Class<?> type = myColumns.get(column);
      return type == String.class ? rs.getString(column) : rs.getObject(column);
    }

    <T> T proxy(Class<T> type, Map<String, Object> values) {
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Row(this, type, values)));
    }
  }

  /** An entity: the values of its row, and the changes that save() writes. */
  private class Row implements InvocationHandler {
    final Schema mySchema;
    private final Class<?> myType;
    private final Map<String, Object> myValues;
    private final Map<String, Object> myChanges = new LinkedHashMap<>();

    Row(Schema schema, Class<?> type, Map<String, Object> values) {
      mySchema = schema;
      myType = type;
      myValues = values;
    }

    Object id() {
      return myValues.get(mySchema.myPrimaryKey);
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      switch (method.getName()) {
      case "getEntityType": return myType;
      case "save": save(); return null;
      // Here the entity manager is always null and listeners are dropped, so no property change is
      // ever reported, unlike ActiveObjects, which returns its entity manager and tells registered
      // listeners of the changes.
      case "init": case "addPropertyChangeListener": case "removePropertyChangeListener": case "getEntityManager": return null;
      case "hashCode": return Objects.hash(mySchema.myTable, id());
      case "toString": return mySchema.myTable + "#" + id();
      case "equals":
        return args[0] != null && Proxy.isProxyClass(args[0].getClass()) && Proxy.getInvocationHandler(args[0]) instanceof Row
          && ((Row) Proxy.getInvocationHandler(args[0])).mySchema == mySchema && Objects.equals(id(), ((Row) Proxy.getInvocationHandler(args[0])).id());
      }
      String column = mySchema.mySetters.get(method);
      if (column != null) {
        myValues.put(column, args[0]);
        myChanges.put(column, args[0]);
        return null;
      }
      column = mySchema.myGetters.get(method);
      if (column == null) throw new UnsupportedOperationException(method.toString());
      if (!myValues.containsKey(column)) load();
      return fromDatabase(myValues.get(column), method.getReturnType());
    }

    @SuppressWarnings("unchecked")
    private void load() {
      RawEntity<?> row = find((Class<RawEntity<Object>>) myType, Query.select("*").where(mySchema.myPrimaryKey + " = ?", id()))[0];
      ((Row) Proxy.getInvocationHandler(row)).myValues.forEach(myValues::putIfAbsent);
    }

    private void save() {
      if (myChanges.isEmpty()) return;
      List<Object> params = new ArrayList<>(myChanges.values());
      params.add(id());
      execute("UPDATE " + mySchema.myTable + " SET " + myChanges.keySet().stream().map(c -> c + " = ?").collect(Collectors.joining(", "))
        + " WHERE " + mySchema.myPrimaryKey + " = ?", params.toArray());
      myChanges.clear();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object fromDatabase(Object value, Class<?> type) {
      if (value == null) {
        if (!type.isPrimitive()) return null;
        return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : type == long.class ? Long.valueOf(0)
          : Double.valueOf(0);
      }
      if (type == int.class || type == Integer.class) return ((Number) value).intValue();
      if (type == long.class || type == Long.class) return ((Number) value).longValue();
      if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
      if (type == float.class || type == Float.class) return ((Number) value).floatValue();
      if (type.isEnum()) return Enum.valueOf((Class<Enum>) type, value.toString());
      if (RawEntity.class.isAssignableFrom(type)) {
        RawEntity<?>[] found = find((Class<RawEntity<Object>>) type, Query.select("*").where(schema(type).myPrimaryKey + " = ?", value));
        return found.length == 0 ? null : found[0];
      }
      return value;
    }
  }

  /** A failure of the database under the entity service. */
  public static class ActiveObjectsSqlException extends RuntimeException {
    ActiveObjectsSqlException(String sql, SQLException cause) {
      super(cause.getMessage() + " in: " + sql, cause);
    }
  }
}
