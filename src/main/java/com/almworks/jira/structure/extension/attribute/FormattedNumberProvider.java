/*
 * Builds a text attribute loader that formats the value of another attribute, the one given by the
 * spec's attribute parameter, using a FormattedNumberVisitor created from the spec's parameters.
 * createAttributeLoader handles only specs with the "formatted-number" id. It returns null when
 * the attribute parameter or the visitor is missing.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.expr.value.FormattedNumberVisitor;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.jira.structure.util.FormatHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FormattedNumberProvider implements AttributeLoaderProvider {
  public static final String ID = "formatted-number";

  private final FormatHelper myFormatHelper;
  private final ExtendedValueTools myExtendedValueTools;

  public FormattedNumberProvider(FormatHelper formatHelper, ExtendedValueTools extendedValueTools) {
    myFormatHelper = formatHelper;
    myExtendedValueTools = extendedValueTools;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> spec, @NotNull AttributeProviderContext context) throws StructureProviderException {
    if (!spec.is(ID)) return null;
    SpecParams params = spec.getParams();

    AttributeSpec<?> formattedAttribute = params.getAttributeParameter(null);
    if (formattedAttribute == null) return null;

    FormattedNumberVisitor visitor = FormattedNumberVisitor.create(params, context, myFormatHelper);
    if(visitor == null) return null;

    // The loader derives its value from the source attribute after ExtendedValueTools transforms
    // that attribute's spec, and applies the visitor to each loaded value. It always depends on
    // the user's locale, and also on the user's time zone when the type parameter is "datetime".
    return AttributeLoaders.derivedLoader(spec.as(ValueFormat.TEXT), myExtendedValueTools.transformAttributeSpec(formattedAttribute))
      .contextDependencies(AttributeContextDependency.USER_LOCALE, getTZDependencyIfExists(params))
      .valueFunction(v -> ExtendedValueTools.accept(v, visitor))
      .yieldOnNull(true)
      .build();
  }

  /**
   * Returns null for every type other than "datetime", including a missing type, because equals is
   * called on the constant. That null is then passed to contextDependencies as the second
   * dependency.
   */
  private AttributeContextDependency getTZDependencyIfExists(SpecParams params) {
    String type = params.getString("type");
    //noinspection ConstantConditions
    return "datetime".equals(type) ? AttributeContextDependency.USER_TIMEZONE : null;
  }
}
