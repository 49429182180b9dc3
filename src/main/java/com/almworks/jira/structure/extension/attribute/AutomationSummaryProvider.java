package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.generator.GeneratorManagerInternals;
import com.almworks.jira.structure.lifecycle.ExtensionService;

/**
 * Provides the summaries of generators and effectors.
 */
public class AutomationSummaryProvider extends SimpleAttributeProvider {
  public AutomationSummaryProvider(GeneratorManagerInternals generatorManager, ExtensionService extensionService) {
    registerLoader(new GeneratorSummaryLoader(generatorManager));
    registerLoader(new EffectorSummaryLoader(extensionService));
  }
}
