package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.structurefield.StructureFieldUpdate;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.util.Util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps field ids onto a generic item. "summary" and "description" are kept in the item's name and
 * description. Every other field lives in a map stored under FIELDS_KEY in the item's parameters.
 */
public class GenericItemFieldsUtil {
  public static final String FIELDS_KEY = "fields";

  /**
   * Checks if field can be used on item
   * @return true if field supports generic item
   */
  public static boolean isFieldSupportingGenericItem(ItemIdentity itemId) {
    return isFieldSupportingGenericItemType(itemId.getItemType());
  }

  /**
   * Checks if field can be used with item type
   * @return true if field supports generic item type
   */
  public static boolean isFieldSupportingGenericItemType(String itemType) {
    return "com.almworks.jira.structure:type-planning-task".equals(itemType) || "com.almworks.jira.structure:type-memo".equals(itemType);
  }

  @NotNull
  public static Map<String, Object> getExtendedFieldMap(@Nullable GenericItem item) {
    if (item == null) return Collections.emptyMap();

    // extractFieldsMap returns the stored map itself, so copy it first; otherwise the puts below
    // could write into the item's own parameters.
    Map<String, Object> fieldsMap = new HashMap<>(extractFieldsMap(item.getParameters()));
    // The item's name always wins over any "summary" stored in the fields map. Description
    // overrides only when it is non-null.
    fieldsMap.put("summary", item.getName());
    if (item.getDescription() != null) {
      fieldsMap.put("description", item.getDescription());
    }
    return fieldsMap;
  }

  /**
   * Extracts fields map from generic item parameters
   * @param parameters generic item parameters
   * @return Fields map, never null
   */
  @NotNull
  public static Map<String, Object> extractFieldsMap(@Nullable Map<String, Object> parameters) {
    if (parameters == null) return Collections.emptyMap();
    Object fieldsObject = parameters.get(FIELDS_KEY);
    // A missing key, a null value or any non-map value all give an empty map. A real map is
    // returned as is, not copied, so callers must copy it before changing it.
    if (fieldsObject instanceof Map) {
      //noinspection unchecked
      Map<String, Object> fields = (Map<String, Object>) fieldsObject;
      return fields;
    } else {
      return Collections.emptyMap();
    }
  }

  /**
   * Applies field changes to generic item builder
   * @param builder generic item builder
   * @param updates updates to apply
   */
  public static void updateGenericItem(@NotNull GenericItem.Builder builder, @NotNull Collection<StructureFieldUpdate<?>> updates) {
    Map<String, Object> fieldsUpdate = new HashMap<>();
    // If several updates share a field id, the last one wins.
    updates.forEach(update -> fieldsUpdate.put(update.getField().getId(), update.serialize()));

    updateGenericItem(builder, fieldsUpdate);
  }

  /**
   * Applies field changes to generic item builder
   * @param builder generic item builder
   * @param fieldsUpdate fields update as serialized map
   */
  public static void updateGenericItem(@NotNull GenericItem.Builder builder, @NotNull Map<String, Object> fieldsUpdate) {
    // Copied because summary and description are removed below; the caller's map stays unchanged.
    Map<String, Object> fieldsUpdateCopy = new HashMap<>(fieldsUpdate);

    if (fieldsUpdateCopy.containsKey("summary")) {
      // A null value clears the name; any other value is stored through toString.
      builder.setName(Objects.toString(fieldsUpdateCopy.remove("summary"), null));
    }
    if (fieldsUpdateCopy.containsKey("description")) {
      builder.setDescription(Objects.toString(fieldsUpdateCopy.remove("description"), null));
    }
    // Reads the builder's current parameters, so the update is merged into existing fields instead
    // of replacing them.
    Map<String, Object> newParams = updateParams(builder.build().getParameters(), fieldsUpdateCopy);
    builder.setParameters(newParams);
  }

  private static Map<String, Object> updateParams(Map<String, Object> params, Map<String, Object> fieldsUpdate) {
    Map<String, Object> oldFields = GenericItemFieldsUtil.extractFieldsMap(params);

    Map<String, Object> newParams = new HashMap<>(params);
    Map<String, Object> newFields = createFieldsMap(oldFields, fieldsUpdate);
    // An empty fields map removes the key instead of storing an empty map.
    if (newFields.isEmpty()) {
      newParams.remove(GenericItemFieldsUtil.FIELDS_KEY);
    } else {
      newParams.put(GenericItemFieldsUtil.FIELDS_KEY, newFields);
    }
    // Any other parameter with a null value is dropped as well.
    newParams.values().removeIf(Objects::isNull);
    return newParams;
  }

  private static Map<String, Object> createFieldsMap(Map<String, Object> oldFields, Map<String, Object> fieldsUpdate) {
    Map<String, Object> newFields = new HashMap<>(oldFields);
    newFields.putAll(fieldsUpdate);
    // A null value in the update deletes that field. Summary and description never stay in the
    // fields map, even if they were stored there before.
    newFields.values().removeIf(Objects::isNull);
    newFields.remove("summary");
    newFields.remove("description");

    String oldOriginalEstimate = Util.cast(oldFields.get("timeoriginalestimate"), String.class);
    String oldRemainingEstimate = Util.cast(oldFields.get("timeestimate"), String.class);
    // Only when neither estimate was set before: a lone estimate is copied to the other one, e.g.
    // original "2h" with no remaining estimate gives remaining "2h". Once either one exists, the
    // two are updated independently.
    if (StringUtils.isBlank(oldOriginalEstimate) && StringUtils.isBlank(oldRemainingEstimate)) {
      String originalEstimate = Util.cast(newFields.get("timeoriginalestimate"), String.class);
      String remainingEstimate =  Util.cast(newFields.get("timeestimate"), String.class);
      // If we create item, it's original and remaining estimates are equal
      if (StringUtils.isNotBlank(originalEstimate) && StringUtils.isBlank(remainingEstimate)) {
        newFields.put("timeestimate", originalEstimate);
      } else if (StringUtils.isBlank(originalEstimate) && StringUtils.isNotBlank(remainingEstimate)) {
        newFields.put("timeoriginalestimate", remainingEstimate);
      }
    }

    return newFields;
  }

  /**
   * Deserializes field value from item w/o data validation.
   * @param item generic item
   * @param field field
   * @param <T> field type
   * @return deserialized value
   */
  @Nullable
  public static <T> T getFieldValueWithoutValidation(@NotNull GenericItem item,
                                                     @NotNull StructureField<T> field) {
    // A missing or non-string field reaches deserializeValue as null.
    String serializedValue = extractFieldValue(item, field.getId());
    return field.getType().deserializeValue(serializedValue);
  }

  private static String extractFieldValue(@NotNull GenericItem item, @NotNull String fieldId) {
    if ("summary".equals(fieldId)) {
      return item.getName();
    }
    if ("description".equals(fieldId)) {
      return item.getDescription();
    }
    Map<String, Object> fieldsMap = extractFieldsMap(item.getParameters());
    Object value = fieldsMap.get(fieldId);
    return (value instanceof String) ? (String) value : null;
  }
}
