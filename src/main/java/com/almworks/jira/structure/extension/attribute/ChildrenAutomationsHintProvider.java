/*
 * Produces an HTML hint listing the generators and effectors found among a row's children. Two
 * loaders are registered under the same attribute id but with different formats. The aggregate
 * loader builds an Automations value for each row from that row's user-added automation and its
 * children's values. The derived loader turns that value into HTML with localized headers plus an
 * icon and summary per automation.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractAggregateLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader;
import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.extension.EffectorDescriptor;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;
import java.util.function.LongFunction;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChildrenAutomationsHintProvider extends SimpleAttributeProvider {
  public final static String ATTRIBUTE_ID = "children-automations-hint";
  /**
   * The HTML-format attribute that is shown; it is derived from AGGREGATE_SPEC by HintLoader.
   */
  public final static AttributeSpec<String> SPEC = new AttributeSpec<>(ChildrenAutomationsHintProvider.ATTRIBUTE_ID, ValueFormat.HTML);

  public static final ValueFormat<Automations> AGGREGATE_FORMAT = new ValueFormat<Automations>("children-automations-aggregate", Automations.class);
  /**
   * Internal attribute with the same id, carrying Automations objects between the two loaders.
   */
  public static final AttributeSpec<Automations> AGGREGATE_SPEC = new AttributeSpec<>(ChildrenAutomationsHintProvider.ATTRIBUTE_ID, AGGREGATE_FORMAT);

  private final StructurePluginHelper myHelper;
  private final ItemResolver myItemResolver;

  public ChildrenAutomationsHintProvider(StructurePluginHelper helper, ItemResolver itemResolver, ExtensionService extensionService) {
    myHelper = helper;
    myItemResolver = itemResolver;
    registerLoader(new AggregateHintsLoader());
    registerLoader(new HintLoader(extensionService));
  }

  /**
   * Collects the generators and effectors found among the children; a row that is itself
   * a user-added automation reports only that automation.
   */
  static class AggregateHintsLoader extends AbstractAggregateLoader<Automations> {
    protected AggregateHintsLoader() {
      super(AGGREGATE_SPEC);
    }

    @Override
    public AttributeValue<Automations> loadValue(@NotNull List<AttributeValue<Automations>> childrenValues, @NotNull AggregateAttributeContext context) {
      Automations result = getAggregateHint(context, childrenValues);
      return AttributeValue.ofNullable(result);
    }

    /**
     * A row that is itself a generator or effector returns only its own id with aggregation false,
     * ignoring its children. Otherwise the ids are concatenated from children whose values are not
     * aggregations, so only children that are automations themselves count; aggregates built
     * further down are skipped. Example: child A is generator 5, child B holds an aggregate of
     * generator 6, child C has no value; the result is generators [5], no effectors, aggregation
     * true. Finding nothing returns null.
     */
    @Nullable
    private Automations getAggregateHint(AggregateAttributeContext context, List<AttributeValue<Automations>> childrenValues) {
      ItemIdentity itemId = context.getDependencyValue(UserAddedAutomationProvider.USER_ADDED_AUTOMATION);
      if (CoreIdentities.isGenerator(itemId)) {
        return new Automations(new LongList.Single(itemId.getLongId()), LongList.EMPTY, false);
      } else if (CoreIdentities.isEffector(itemId)) {
        return new Automations(LongList.EMPTY, new LongList.Single(itemId.getLongId()), false);
      }
      LongArray generators = null;
      LongArray effectors = null;
      for (AttributeValue<Automations> attributeValue : childrenValues) {
        // Children may have no value at all, so both the AttributeValue and its content are
        // checked for null.
        Automations automations = attributeValue == null ? null : attributeValue.getValue();
        if (automations != null && !automations.myAggregation) {
          if (!automations.myGenerators.isEmpty()) {
            // Arrays are created only when needed. Duplicate ids from different children are kept
            // as they are.
            if (generators == null) generators = new LongArray();
            generators.addAll(automations.myGenerators);
          }
          if (!automations.myEffectors.isEmpty()) {
            if (effectors == null) effectors = new LongArray();
            effectors.addAll(automations.myEffectors);
          }
        }
      }
      // The aggregation flag true marks a collected value, which the parent row's loop skips and
      // which HintLoader renders.
      return generators == null && effectors == null ? null : new Automations(generators == null ? LongList.EMPTY : generators, effectors == null ? LongList.EMPTY : effectors, true);
    }

    @NotNull
    @Override
    public Set<AttributeSpec<?>> getAttributeDependencies() {
      // Declares the dependency read by getAggregateHint through context.getDependencyValue.
      return ImmutableSet.of(UserAddedAutomationProvider.USER_ADDED_AUTOMATION);
    }

    @Nullable
    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      return AttributeCachingStrategy.MAY;
    }
  }

  /**
   * Turns the aggregate value into HTML; being an inner class, it uses the provider's plugin
   * helper and item resolver.
   */
  class HintLoader extends SimpleDerivedAttributeLoader<String, Automations> {
    private final ExtensionService myExtensionService;

    protected HintLoader(ExtensionService extensionService) {
      super(SPEC, AGGREGATE_SPEC);
      myExtensionService = extensionService;
    }

    @Override
    @Nullable
    protected String getValue(@NotNull Automations value, DerivedAttributeContext context) {
      LongList generators = value.myGenerators;
      LongList effectors = value.myEffectors;
      if (value.myAggregation && (!generators.isEmpty() || !effectors.isEmpty())) {
        StringBuilder builder = new StringBuilder()
          .append("<p>")
          .append(myHelper.getI18n().getText("s.ext.aut.hint.header"))
          .append("</p>");

        if (!generators.isEmpty()) renderChildrenHint(generators, this::renderSingleGeneratorHint, builder, "s.ext.aut.hint.gen.header");
          if (!effectors.isEmpty()) renderChildrenHint(effectors, this::renderSingleEffectorHint, builder, "s.ext.aut.hint.eff.header");
        return builder.toString();
      }
      return null;
    }

    /**
     * Writes a localized header paragraph, then one list item per id, in list order, using the
     * given renderer.
     */
    private void renderChildrenHint(@NotNull LongList children, @NotNull LongFunction<String> renderSingle, StringBuilder builder, String headerKey) {
      String hintHeader = myHelper.getI18n().getText(headerKey);
      builder.append("<p>").append(hintHeader).append("</p>");
      builder.append("<ul>");
      for(LongIterator it: children) {
        builder.append("<li>").append(renderSingle.apply(it.value())).append("</li>");
      }
      builder.append("</ul>");
    }

    @NotNull
    private String renderSingleGeneratorHint(long generatorId) {
      String icon = null;
      String summary = null;
      GeneratorDriver driver = myItemResolver.resolveItem(CoreIdentities.generator(generatorId), GeneratorDriver.class);
      if (driver != null) {
        icon = driver.getIconHtmlOrNull();
        summary = GeneratorSummaryLoader.getSummary(driver);
      }

      if (StringUtils.isBlank(icon)) icon = "";
      if (StringUtils.isBlank(summary)) summary = myHelper.getI18n().getText("s.ext.gen.hint.no-summary");
      return packIconAndSummary(icon, summary);
    }

    @NotNull
    private String renderSingleEffectorHint(long effectorId) {
      String icon = null;
      String summary = null;
      EffectorInstance instance = myItemResolver.resolveItem(CoreIdentities.effector(effectorId), EffectorInstance.class);
      if (instance != null) {
        String moduleKey = instance.getModuleKey();
        EffectorDescriptor descriptor = myExtensionService.getStructureEffectors().getDescriptor(moduleKey);
        icon = descriptor == null ? null : descriptor.getIconSpan();
        summary = EffectorSummaryLoader.getEffectorSummary(instance, myExtensionService);
      }
      if (StringUtils.isBlank(icon)) icon = "";
      if (StringUtils.isBlank(summary)) summary = EffectorSummaryLoader.getUnknownEffectorSummary(instance == null ? null : instance.getModuleKey());
      return packIconAndSummary(icon, summary);
    }

    private String packIconAndSummary(String icon, String summary) {
      return "<span class=\"s-summary-icon s-tooltip-align\">" + icon + "</span>" + summary;
    }
  }

  /**
   * Ids of generators and effectors plus a flag. The flag is false for a row's own automation and
   * true for ids collected from children.
   */
  private static class Automations {
    private final LongList myGenerators;
    private final LongList myEffectors;
    private final boolean myAggregation;

    public Automations(LongList generators, LongList effectors, boolean aggregation) {
      myGenerators = generators;
      myEffectors = effectors;
      myAggregation = aggregation;
    }
  }
}
