/*
 * Sums an estimate in bytes of cached attribute values, both per attribute and in total. count()
 * is called once per cached value, and sizeOf() walks the value and its loader data recursively.
 * An object of a class with no rule adds only a fixed header size, and its class name is recorded
 * together with the attributes that held it.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Estimates the memory taken by cached values, per attribute. Values of classes it cannot measure
 * count with their wrappers only, and their classes are listed.
 */
public class ValueCacheSizeCounter {
  private static final int CACHED_VALUE_SIZE = 48;
  private static final int ATTRIBUTE_VALUE_SIZE = 24;
  private static final int OBJECT_SIZE = 16;
  private static final int REFERENCE_SIZE = 8;

  private final Map<AttributeSpec<?>, AttributeInfo> myAttributes = new HashMap<>();
  private final Map<String, Set<AttributeSpec<?>>> myUnknownValueClasses = new TreeMap<>();
  private long myTotalSize;

  /**
   * Each call adds one value to both the attribute's entry and the total: a fixed wrapper cost
   * plus the estimates for the value and for its loader data read as Object.
   */
  public void count(@NotNull AttributeSpec<?> spec, @NotNull CachedValue<?> value) {
    AttributeValue<?> attributeValue = value.getValue();
    long size = CACHED_VALUE_SIZE + ATTRIBUTE_VALUE_SIZE + sizeOf(spec, attributeValue.getValue())
      + sizeOf(spec, attributeValue.getLoaderData(Object.class));
    AttributeInfo info = myAttributes.computeIfAbsent(spec, AttributeInfo::new);
    info.mySize += size;
    info.myCount++;
    myTotalSize += size;
  }

  private long sizeOf(AttributeSpec<?> spec, @Nullable Object value) {
    // Null and Boolean add nothing.
    if (value == null || value instanceof Boolean) return 0;
    // For example, "abc" is estimated at 16 + 24 + 2 * 3 = 46 bytes.
    if (value instanceof String) return OBJECT_SIZE + 24 + 2L * ((String) value).length();
    if (value instanceof Number || value instanceof Character || value instanceof Enum) return OBJECT_SIZE + 8;
    if (value instanceof Collection) {
      // For example, a list of two Integers is 32 + 2 * (8 + 24) = 96 bytes; nested collections
      // are walked in full.
      long size = OBJECT_SIZE * 2;
      for (Object element : (Collection<?>) value) size += REFERENCE_SIZE + sizeOf(spec, element);
      return size;
    }
    if (value instanceof Map) {
      long size = OBJECT_SIZE * 2;
      // Each entry adds two object headers plus the estimates for its key and its value.
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) size += OBJECT_SIZE * 2 + sizeOf(spec, e.getKey()) + sizeOf(spec, e.getValue());
      return size;
    }
    // Class names are keys of a sorted map, so they come out alphabetically; the set keeps
    // attributes in first-seen order without repeats.
    myUnknownValueClasses.computeIfAbsent(value.getClass().getName(), k -> new LinkedHashSet<>()).add(spec);
    return OBJECT_SIZE;
  }

  public long getTotalSize() {
    return myTotalSize;
  }

  @NotNull
  public Stream<AttributeInfo> attributes() {
    return myAttributes.values().stream();
  }

  @NotNull
  public Map<String, Set<AttributeSpec<?>>> getUnknownValueClasses() {
    // Returns the live map, which later count() calls keep changing.
    return myUnknownValueClasses;
  }

  public static class AttributeInfo {
    private final AttributeSpec<?> myAttributeSpec;
    private long mySize;
    private int myCount;

    AttributeInfo(AttributeSpec<?> attributeSpec) {
      myAttributeSpec = attributeSpec;
    }

    public AttributeSpec<?> getAttributeSpec() {
      return myAttributeSpec;
    }

    public long getSize() {
      return mySize;
    }

    public int getCount() {
      return myCount;
    }
  }
}
