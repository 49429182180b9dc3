/*
 * Defines the contract for storing string properties per structure, item and property name,
 * together with the immutable PropertyKey that identifies each one. A PropertyKey can only be
 * built through create, which validates its parts first.
 */
package com.almworks.jira.structure.itemproperty;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.google.common.base.Objects;

import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.concurrent.Immutable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StructureItemPropertyManager {

  @Nullable
  String getProperty(@NotNull PropertyKey key);

  void deleteProperty(@NotNull PropertyKey key);

  void deleteAllProperties(long structureId);

  /**
   * The AO-based implementation treats a null or blank value as a delete.
   */
  void updateProperty(@NotNull PropertyKey key, @Nullable String value);

  @NotNull
  Map<PropertyKey, String> getAllProperties();

  @NotNull
  Map<PropertyKey, String> getAllProperties(long structureId);

  /**
   * Visits stored properties one by one instead of building a map.
   */
  void streamProperties(@NotNull BiConsumer<PropertyKey, String> consumer);

  @Immutable
  final class PropertyKey {
    /**
     * Upper bound on property name length, checked in checkPropertyName: a 160-character name
     * passes and a 161-character name fails.
     */
    private static final int MAX_PROPERTY_NAME_LENGTH = 160;
    /**
     * Item ids whose string form contains this character are rejected in create.
     */
    public static final char KEY_SEPARATOR = '|';

    private final long myStructureId;
    private final ItemIdentity myItemId;
    private final String myPropertyName;

    /**
     * Private so that every instance has passed the checks in create.
     */
    private PropertyKey(long structureId, @NotNull ItemIdentity itemId, @NotNull String propertyName) {
      myStructureId = structureId;
      myItemId = itemId;
      myPropertyName = propertyName;
    }

    public long getStructureId() {
      return myStructureId;
    }

    @NotNull
    public ItemIdentity getItemId() {
      return myItemId;
    }

    @NotNull
    public String getPropertyName() {
      return myPropertyName;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PropertyKey that = (PropertyKey) o;
      // All three fields take part, matching hashCode, so keys work in the maps returned by
      // getAllProperties.
      return myStructureId == that.myStructureId && Objects.equal(myItemId, that.myItemId) && Objects.equal(myPropertyName, that.myPropertyName);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(myStructureId, myItemId, myPropertyName);
    }

    @Override
    public String toString() {
      return new ToStringBuilder(this)
              .append("structureId", getStructureId())
              .append("itemId", getItemId())
              .append("propertyName", getPropertyName())
              .toString();
    }

    @NotNull
    public static PropertyKey create(long structureId, @NotNull ItemIdentity itemId, @NotNull String propertyName)
            throws IllegalArgumentException {

      // Zero and negative structure ids are rejected.
      if (structureId <= 0) {
        throw new IllegalArgumentException("StructureId should be > 0");
      }

      checkPropertyName(propertyName);

      // The separator check is made on the item id's string form.
      String itemIdString = itemId.toString();

      if (StringUtils.contains(itemIdString, KEY_SEPARATOR)) {
        String message = "ItemId: %s should not contain '%s' character.";
        throw new IllegalArgumentException(String.format(message, itemIdString, KEY_SEPARATOR));
      }

      return new PropertyKey(structureId, itemId, propertyName);
    }

    private static void checkPropertyName(@Nullable String propertyName) {
      // Null, empty and whitespace-only names all fail here.
      if (StringUtils.isBlank(propertyName)) {
        throw new IllegalArgumentException("Property name has to be non-empty.");
      }

      if (propertyName.length() > MAX_PROPERTY_NAME_LENGTH) {
        String message = "Key is too long (" + propertyName.length() + " should be <= " + MAX_PROPERTY_NAME_LENGTH + " chars)";
        throw new IllegalArgumentException(message);
      }
    }

    /**
     * Applies the same name checks as create, reported as a boolean instead of an exception.
     */
    public static boolean isValidPropertyName(@Nullable String propertyName) {
      try {
        checkPropertyName(propertyName);
        return true;
      } catch (IllegalArgumentException ignored) {
        return false;
      }
    }
  }

}
