/*
 * Builds a loader for each expr attribute spec. The formula is parsed into an executor once, when
 * the loader is created, and bindings map the executor's variable names to the attribute specs it
 * depends on. At load time ExprLoader creates an expression context in the user's time zone and
 * runs the executor. The executor's variable lookups go through a per-load Variables object, which
 * reads and caches the dependency values. The result is then converted to the chosen format. A
 * name without a binding gives the executor null.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractDerivedAttributeLoader;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.expr.ExprAggregationWrapper;
import com.almworks.jira.structure.expr.ExprContext;
import com.almworks.jira.structure.expr.ExprContextImpl;
import com.almworks.jira.structure.expr.ExprNuance;
import com.almworks.jira.structure.expr.ExprValueContext;
import com.almworks.jira.structure.expr.StructureExprExecutor;
import com.almworks.jira.structure.expr.StructureExprParser;
import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.ExtendedValueExprVisitor;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.extension.attribute.ExprAttributeConverters.ExprAttributeConverter;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.atlassian.jira.timezone.TimeZoneManager;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves the "expr" attribute: the value of the formula in the "formula" parameter. The "variables"
 * parameter binds variable names to attributes, whose values of the same row the formula reads;
 * each aggregation in the formula is an attribute of its own. Errors of the formula, and of the
 * attributes it reads, give error values that carry the formula's error.
 */
public class ExprProvider implements AttributeLoaderProvider {
  private static final String EXPR = "expr";
  private static final String PARAM_FORMULA = "formula";
  private static final String PARAM_VARIABLES = "variables";

  private final StructureExprParser myParser;
  private final ExtendedValueTools myExtendedValueTools;
  private final ExtensionService myExtensionService;
  private final TimeZoneManager myTimeZoneManager;
  private final ExprAttributeConverters myConverters = new ExprAttributeConverters();

  public ExprProvider(StructureExprParser parser, ExtendedValueTools extendedValueTools, ExtensionService extensionService,
    TimeZoneManager timeZoneManager)
  {
    myParser = parser;
    myExtendedValueTools = extendedValueTools;
    myExtensionService = extensionService;
    myTimeZoneManager = timeZoneManager;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) {
    // Any other attribute id gives null, leaving the spec to other providers.
    if (!attributeSpec.is(EXPR)) return null;
    SpecParams params = attributeSpec.getParams();
    // Parsed once per spec here rather than per row, and the single executor is shared by every
    // row this loader serves.
    StructureExprExecutor executor = myParser.prepareExecutor(params.getString(PARAM_FORMULA));

    // variable names in the formula are canonical; only the variables it uses are read
    Map<String, AttributeSpec<Object>> bindings = new HashMap<>();
    SpecParams variables = params.getObject(PARAM_VARIABLES);
    if (variables != null) {
      for (String name : variables.asImmutableMap().keySet()) {
        String canonicalName = ExprExecutorUtil.canonicalName(name);
        AttributeSpec<?> variable = variables.getAttributeParameter(name, null);
        // Names that do not resolve to an attribute, or that the formula never uses, are dropped
        // and add no dependency. Two keys with the same canonical name overwrite each other, and
        // the later one in iteration order wins.
        if (variable != null && executor.getVariables().contains(canonicalName)) {
          bindings.put(canonicalName, myExtendedValueTools.transformAttributeSpec(variable));
        }
      }
    }
    // the executor reads an aggregation's value as the variable named by the aggregation's formula
    for (ExprAggregationWrapper aggregation : executor.getAggregations().values()) {
      // The aggregation builds its spec from the same variables object, which may be null; a null
      // spec leaves that aggregation without a binding.
      AttributeSpec<?> aggregationSpec = aggregation.createAttributeSpec(variables);
      if (aggregationSpec != null) {
        // These puts run after the variables, so an aggregation formula equal to a variable's
        // canonical name replaces that variable's binding.
        bindings.put(aggregation.getAggregationFormula(), myExtendedValueTools.transformAttributeSpec(aggregationSpec));
      }
    }

    // other formats, such as HTML, are converted from text
    ValueFormat<?> format = myConverters.isFormatSupported(attributeSpec.getFormat()) ? attributeSpec.getFormat() : ValueFormat.TEXT;
    // The loader is created for the chosen format, so a requested format the converters lack is
    // served as TEXT; the format also selects the converter factory.
    return new ExprLoader<>(attributeSpec.as(format), executor, bindings, myConverters.getConverterConstructor(format));
  }

  /**
   * A derived loader: it reads only attributes of the same row, and its dependencies are exactly
   * the bound specs.
   */
  private class ExprLoader<T> extends AbstractDerivedAttributeLoader<T> {
    private final StructureExprExecutor myExecutor;
    private final Map<String, AttributeSpec<Object>> myBindings;
    private final Function<ExprContext, ExprAttributeConverter<?>> myConverter;

    ExprLoader(AttributeSpec<T> spec, StructureExprExecutor executor, Map<String, AttributeSpec<Object>> bindings,
      Function<ExprContext, ExprAttributeConverter<?>> converter)
    {
      super(spec);
      myExecutor = executor;
      myBindings = bindings;
      myConverter = converter;
    }

    @Override
    public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
      // A fresh set on each call; two names bound to equal specs give a single dependency.
      return new HashSet<>(myBindings.values());
    }

    /**
     * Items are read as the user sees them and go into the trail.
     */
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      Set<AttributeContextDependency> dependencies = EnumSet.of(AttributeContextDependency.USER, AttributeContextDependency.TRAIL);
      // CURRENT_TIME is added only when the parsed formula reports that it needs it, so other
      // formulas do not depend on the clock.
      if (myExecutor.getNuance().getExtraDependencies().contains(ExprNuance.Dependency.CURRENT_TIME)) {
        dependencies.add(AttributeContextDependency.CURRENT_TIME);
      }
      return dependencies;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public AttributeValue<T> loadValue(@NotNull DerivedAttributeContext context) {
      // The time zone is fetched once per load and given to both the expression context and the
      // variables, so date handling in both agrees.
      TimeZone timeZone = myTimeZoneManager.getTimeZoneforUser(context.getUser());
      ExprContextImpl exprContext = new ExprContextImpl(myExtensionService, context, timeZone);
      // The Variables object lives for this one load, so its cache never spans rows or users.
      ExprValue value = myExecutor.execute(exprContext, new Variables(context, timeZone), exprContext.getCacheAccessor(), null);
      // The cast is unchecked; it holds because the converter was chosen for this loader's own
      // format when the loader was created.
      return (AttributeValue<T>) myConverter.apply(exprContext).convert(value);
    }

    /**
     * The values of the bound attributes, each converted once.
     */
    private class Variables implements ExprValueContext {
      private final DerivedAttributeContext myContext;
      private final TimeZone myTimeZone;
      /**
       * Cache for this load only, keyed by the executor's variable name.
       */
      private final Map<String, ExprValue> myValues = new HashMap<>();

      Variables(DerivedAttributeContext context, TimeZone timeZone) {
        myContext = context;
        myTimeZone = timeZone;
      }

      @Nullable
      @Override
      public ExprValue getVariableValue(@NotNull String name) {
        AttributeSpec<Object> spec = myBindings.get(name);
        // Unbound names return null without touching the cache; a bound name reads its dependency
        // at most once, so a formula that uses x three times loads x's attribute once.
        return spec == null ? null : myValues.computeIfAbsent(name, n -> toExprValue(myContext.getDependencyAttributeValue(spec)));
      }

      @NotNull
      @Override
      public Locale getUserLocale() {
        return myContext.getLocale();
      }

      @NotNull
      @Override
      public TimeZone getUserTimeZone() {
        return myTimeZone;
      }
    }
  }

  /**
   * An error keeps the formula error it carries, else it is an internal error.
   */
  private static ExprValue toExprValue(AttributeValue<Object> value) {
    // A value that is not an error, defined or not, goes through the visitor conversion.
    if (!value.isError()) return ExtendedValueExprVisitor.toExprValue(value.getValue());
    // Loader data is looked up by class, so only a SpecialExprValue that the failing loader
    // attached is passed on unchanged.
    SpecialExprValue error = value.getLoaderData(SpecialExprValue.class);
    return error == null ? SpecialExprValue.INTERNAL_ERROR : error;
  }
}
