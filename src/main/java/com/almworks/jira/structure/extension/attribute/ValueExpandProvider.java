/*
 * Wraps the value of another attribute in a JSON object that tells error, undefined and defined
 * results apart. createAttributeLoader accepts only the "value-expand" id with an attribute
 * parameter. The loader it returns reads that one dependency and maps its value to one of three
 * single-key objects.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractDerivedAttributeLoader;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 *   Returns either
 * </p>
 * <ul>
 *   <li><tt>{"error": code}</tt> if the original value was error</li>
 *   <li><tt>{"undefined": true}</tt> if the original value was undefined</li>
 *   <li><tt>{"value": X}</tt> if the original value was defined.
 * </ul>
 */
public class ValueExpandProvider implements AttributeLoaderProvider {
  public static String ID = "value-expand";
  public static String ERROR = "error";
  public static String UNDEFINED = "undefined";
  public static String VALUE = "value";

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) throws StructureProviderException {
    if (!attributeSpec.getId().equals(ID))
      return null;
    // The wrapped attribute comes from the spec's attribute parameter; without one the spec is
    // left to other providers.
    AttributeSpec<?> dependentSpec = attributeSpec.getParams().getAttributeParameter(null);
    if (dependentSpec == null)
      return null;
    return new ValueExpandLoader(attributeSpec.as(ValueFormat.JSON_OBJECT), dependentSpec);
  }

  private static class ValueExpandLoader extends AbstractDerivedAttributeLoader<Map> {
    protected final AttributeSpec<?> myDependency;

    protected ValueExpandLoader(AttributeSpec<Map> spec, AttributeSpec<?> dependency) {
      super(spec);
      myDependency = dependency;
    }

    @Override
    public final Set<AttributeSpec<?>> getAttributeDependencies() {
      // The one dependency is what loadValue reads back through getDependencyAttributeValue.
      return Collections.singleton(myDependency);
    }

    @Nullable
    public AttributeValue<Map> loadValue(DerivedAttributeContext context) {
      AttributeValue<?> value = context.getDependencyAttributeValue(myDependency);
      ImmutableMap<String, ?> map;
      // Error is tested before definedness, so an error value is always reported under the error
      // key and never reaches the value branch.
      if (value.isError()) {
        SpecialExprValue exprValue = value.getLoaderData(SpecialExprValue.class);
        // The code comes from SpecialExprValue loader data; when there is none, the result is
        // {"error": -1}.
        map = ImmutableMap.of(ERROR, exprValue == null ? -1 : exprValue.getErrorCode());
      } else if (value.isDefined()) {
        Object v = value.getValue();
        // ImmutableMap.of rejects null values, so a defined value must carry a non-null object
        // here.
        assert v != null : value;
        map = ImmutableMap.of(VALUE, v);
      } else {
        map = ImmutableMap.of(UNDEFINED, true);
      }
      return AttributeValue.of(map);
    }
  }
}
