/*
 * Supplies the generator-summary attribute for generator items by plugging GeneratorDriver into
 * the shared automation summary loader. A summary is built from the driver's descriptor plus the
 * parameters the driver supplies. The fallback text for an unknown generator names the generator's
 * module key.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.GeneratorDescriptor;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.generator.GeneratorManagerInternals;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GeneratorSummaryLoader extends AutomationSummaryLoader<GeneratorDriver> {
  private final GeneratorManagerInternals myGeneratorManager;

  public GeneratorSummaryLoader(GeneratorManagerInternals generatorManager) {
    super("com.almworks.jira.structure:type-generator", GeneratorDriver.class, "generator-summary");
    myGeneratorManager = generatorManager;
  }

  @NotNull
  @Override
  protected String getUnknownAutomationSummary(@NotNull ItemIdentity itemId, @Nullable GeneratorDriver item) {
    // The item's long id is used as the generator id. When the manager has no module key for it,
    // "?" is shown instead, styled like any other parameter.
    long generatorId = itemId.getLongId();
    String moduleKey = myGeneratorManager.getModuleKey(generatorId);
    String generatorDescription = STYLE_PARAMETER.apply(StructureUtil.nnv(moduleKey, "?"));
    return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.summary.unknown", generatorDescription);
  }

  @Nullable
  @Override
  public String getAutomationSummary(@NotNull GeneratorDriver item) {
    return getSummary(item);
  }

  /**
   * Returns null when the driver has no descriptor; otherwise the inherited builder fills the
   * summary's parameters through driver.putSummaryParameters. Being static, it needs no loader
   * instance.
   */
  public static String getSummary(@NotNull GeneratorDriver driver) {
    GeneratorDescriptor<?> descriptor = driver.getDescriptor();
    if (descriptor != null) {
      return getAutomationSummary(descriptor, driver::putSummaryParameters);
    }
    return null;
  }
}
