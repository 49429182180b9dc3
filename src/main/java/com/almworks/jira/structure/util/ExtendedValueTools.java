/*
 * Dispatches a loosely typed attribute value to a visitor according to its runtime type, and turns
 * attribute specs into specs that produce such values. accept tests for null, Number, String,
 * Boolean, ItemIdentity, List and Map in that order and throws for anything else, so visitors see
 * only those shapes. visitListValues and visitMapValues recurse back through accept for nested
 * values. AbstractValueVisitor sends every case to one function, so a subclass can override some
 * cases and let the rest fall back to it. transformAttributeSpec uses the CustomFieldManager to
 * check whether a custom field spec points at an epic link field, and replaces such a spec with
 * the epic issue spec before applying the value format.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.extension.attribute.EpicLinksProvider;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ExtendedValueTools {
  public final static ValueFormat<Object> VALUE_FORMAT = new ValueFormat<>("value", Object.class);
  private final CustomFieldManager myCustomFieldManager;

  public ExtendedValueTools(CustomFieldManager customFieldManager) {
    myCustomFieldManager = customFieldManager;
  }

  public static <T> T accept(Object value, ExtendedValueVisitor<T> visitor) {
    if(value == null) {
      return visitor.visitNull();
    } else if(value instanceof Number) {
      return visitor.visitNumber((Number) value);
    } else if(value instanceof String) {
      return visitor.visitString((String) value);
    } else if(value instanceof Boolean) {
      return visitor.visitBoolean((Boolean) value);
    } else if(value instanceof ItemIdentity) {
      return visitor.visitItemIdentity((ItemIdentity) value);
    } else if(value instanceof List) {
      // An object that is both a List and a Map reaches visitList, because that test comes first.
      return visitor.visitList((List) value);
    } else if(value instanceof Map) {
      return visitor.visitMap((Map) value);
    } else {
      throw new IllegalArgumentException("Type of " + value + " is not supported");
    }
  }

  public AttributeSpec<Object> transformAttributeSpec(AttributeSpec<?> spec) {
    if(isEpicLinkSpec(spec)) {
      spec = EpicLinksProvider.createEpicIssueSpec();
    }
    // Every spec, whether replaced or not, is requested in the generic "value" format.
    return spec.as(VALUE_FORMAT);
  }

  private boolean isEpicLinkSpec(AttributeSpec<?> spec) {
    if(!"customfield".equals(spec.getId())) {
      return false;
    }
    // A field id of zero counts as no field and ends the check without a lookup.
    long fieldId = spec.getParams().getLong("fieldId");
    if(fieldId == 0) {
      return false;
    }
    CustomField field = myCustomFieldManager.getCustomFieldObject(fieldId);
    // An unknown field id gives false rather than an error.
    if(field == null) {
      return false;
    }
    CustomFieldType<?, ?> customFieldType = field.getCustomFieldType();
    return "com.pyxis.greenhopper.jira:gh-epic-link".equals(customFieldType.getKey());
  }

  public interface ExtendedValueVisitor<T> {
    T visitNull();

    T visitNumber(@NotNull Number value);
    T visitString(@NotNull String value);
    T visitBoolean(@NotNull Boolean value);
    T visitItemIdentity(@NotNull ItemIdentity value);

    T visitList(@NotNull List<?> values);
    T visitMap(@NotNull Map<?, ?> value);

    default List<T> visitListValues(@NotNull List<?> values) {
      return values.stream().map(v -> accept(v, this)).collect(Collectors.toList());
    }
    default Map<String, T> visitMapValues(@NotNull Map<?, ?> values) {
      // All keys must be strings, and this is checked before any value is visited. Values are
      // visited through accept, and Collectors.toMap throws NullPointerException if a visitor
      // returns null for any entry.
      if(!values.keySet().stream().allMatch(s -> s instanceof String)) {
        throw new IllegalArgumentException("Not a string key in map");
      }
      return values.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().toString(), e -> accept(e.getValue(), this)));
    }
  }

  public static class AbstractValueVisitor<T> implements ExtendedValueVisitor<T> {
    private final Function<Object, T> myDefaultValueGetter;

    public AbstractValueVisitor(T defaultValue) {
      // Every visit method returns this fixed value, whatever the input.
      this(x -> defaultValue);
    }
    public AbstractValueVisitor(@NotNull Function<Object, T> defaultValueGetter) {
      myDefaultValueGetter = defaultValueGetter;
    }

    @Override
    public T visitNull() {
      return myDefaultValueGetter.apply(null);
    }

    @Override
    public T visitNumber(@NotNull Number value) {
      return myDefaultValueGetter.apply(value);
    }

    @Override
    public T visitString(@NotNull String value) {
      return myDefaultValueGetter.apply(value);
    }

    @Override
    public T visitBoolean(@NotNull Boolean value) {
      return myDefaultValueGetter.apply(value);
    }

    @Override
    public T visitItemIdentity(@NotNull ItemIdentity value) {
      return myDefaultValueGetter.apply(value);
    }

    @Override
    public T visitList(@NotNull List<?> values) {
      return myDefaultValueGetter.apply(values);
    }

    @Override
    public T visitMap(@NotNull Map<?, ?> value) {
      return myDefaultValueGetter.apply(value);
    }
  }
}
