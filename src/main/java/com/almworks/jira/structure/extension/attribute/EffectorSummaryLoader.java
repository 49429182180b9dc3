/*
 * Builds HTML summaries for effector items on top of AutomationSummaryLoader, using the effector
 * item type and the "effector-summary" CSS class. If an effector's parameters include a non-blank
 * effectorName, that name, HTML-encoded, is the summary. Otherwise the descriptor's summary
 * template is filled in with display values that the effector module adds from its parameters.
 * getEffectorSummary0 returns null when either the descriptor or the module is missing, and
 * getUnknownAutomationSummary gives localized fallback text. Static methods let other code build
 * the same span-wrapped summaries and templates without creating a loader.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.effector.Effector;
import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.EffectorDescriptor;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.Util;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EffectorSummaryLoader extends AutomationSummaryLoader<EffectorInstance> {
  private static final String SUMMARY_CLASS = "effector-summary";

  private final ExtensionService myExtensionService;

  public EffectorSummaryLoader(ExtensionService extensionService) {
    // Binds the base loader to effector items, EffectorInstance values and the CSS class shared by
    // all of this class's spans.
    super("com.almworks.jira.structure:type-effector", EffectorInstance.class, SUMMARY_CLASS);
    myExtensionService = extensionService;
  }

  @NotNull
  @Override
  public String getUnknownAutomationSummary(@NotNull ItemIdentity itemId, @Nullable EffectorInstance item) {
    // When the instance could not be loaded, the simplified item id takes the place of the module
    // key in the message.
    return getUnknownEffectorSummary(item == null ? itemId.toSimplifiedString() : item.getModuleKey());
  }

  @NotNull
  public static String getUnknownEffectorSummary(@Nullable String moduleKey) {
    // A null key selects a separate message that takes no parameter.
    if (moduleKey == null) {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.eff.summary.unknown-no-module");
    }
    // The key is styled by the base class's STYLE_PARAMETER before it is inserted into the
    // localized text.
    String effectorDesc = STYLE_PARAMETER.apply(moduleKey);
    return StructureUtil.getTextInCurrentUserLocale("s.ext.eff.summary.unknown", effectorDesc);
  }

  @Nullable
  @Override
  public String getAutomationSummary(@NotNull EffectorInstance instance) {
    // Returns the inner summary without a span; it is null when the effector's descriptor or
    // module cannot be found.
    return getEffectorSummary0(instance.getModuleKey(), instance.getParameters(), myExtensionService);
  }

  @NotNull
  public static String getEffectorSummary(@NotNull EffectorInstance instance, @NotNull ExtensionService extensionService) {
    return getEffectorSummary(instance.getModuleKey(), instance.getParameters(), extensionService);
  }

  @NotNull
  public static String getEffectorSummary(@NotNull String moduleKey, @NotNull Map<String, Object> parameters, @NotNull ExtensionService extensionService) {
    // The same inner summary as the instance method, wrapped in a span with the effector-summary
    // class.
    return summarySpan(getEffectorSummary0(moduleKey, parameters, extensionService), SUMMARY_CLASS);
  }

  @Nullable
  private static String getEffectorSummary0(@NotNull String moduleKey, @NotNull Map<String, Object> parameters, @NotNull ExtensionService extensionService) {
    // An explicit name takes priority over the template; it is HTML-encoded because it is
    // parameter text placed into HTML.
    String effectorName = StructureUtil.getSingleParameter(parameters, "effectorName");
    if (StringUtils.isNotBlank(effectorName)) {
      return Util.htmlEncode(effectorName);
    }
    EffectorDescriptor descriptor = extensionService.getStructureEffectors().getDescriptor(moduleKey);
    Effector effector = extensionService.getStructureEffectors().getEffector(moduleKey);
    if (descriptor != null && effector != null) {
      // The callback lets the effector put display values for its parameters into the raw map that
      // the template is filled from.
      return getAutomationSummary(descriptor, rawParams -> effector.addParametersForSummary(parameters, rawParams));
    }
    return null;
  }

  @NotNull
  public static String getEffectorSummaryTemplate(@NotNull EffectorDescriptor descriptor) {
    // The module can be null for a descriptor; the template then becomes the unknown-effector text
    // naming the complete key.
    Effector effector = descriptor.getModule();
    String summaryHtml;
    if (effector == null) {
      summaryHtml = getUnknownEffectorSummary(descriptor.getCompleteKey());
    } else {
      // Placeholders are supplied in place of real parameter values, which gives a template rather
      // than a concrete summary.
      summaryHtml = getAutomationSummary(descriptor, effector::addPlaceholdersForSummaryTemplate);
    }
    return summarySpan(summaryHtml, SUMMARY_CLASS);
  }
}
