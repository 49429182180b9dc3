// Stand-in for the OfBiz entity engine: one row of an entity, by field name.
package org.ofbiz.core.entity;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class GenericValue {
  private final String myEntityName;
  private final Map<String, Object> myFields;

  public GenericValue(String entityName, Map<String, ?> fields) {
    myEntityName = entityName;
    myFields = new LinkedHashMap<>(fields);
  }

  public String getEntityName() {
    return myEntityName;
  }

  public Map<String, Object> getAllFields() {
    return Collections.unmodifiableMap(myFields);
  }

  public Object get(String name) {
    // An unknown field name gives null in this stub, unlike OfBiz, which throws
    // IllegalArgumentException for a field outside the entity model.
    return myFields.get(name);
  }

  public String getString(String name) {
    Object value = get(name);
    return value == null ? null : value.toString();
  }

  public Long getLong(String name) {
    Number value = (Number) get(name);
    return value == null ? null : value.longValue();
  }

  public Timestamp getTimestamp(String name) {
    return (Timestamp) get(name);
  }

  @Override
  public String toString() {
    return myEntityName + myFields;
  }
}
