/*
 * Registers two composite summary loaders built from the same generator and effector loaders: one
 * serves the HTML summary, the other the plain summary. Each text loader strips the tags from its
 * HTML loader's output.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.generator.GeneratorManagerInternals;
import com.almworks.jira.structure.lifecycle.ExtensionService;

/**
 * Provides the summaries of generators and effectors, in HTML and as text.
 */
public class AutomationSummaryProvider extends SimpleAttributeProvider {
  public AutomationSummaryProvider(GeneratorManagerInternals generatorManager, ExtensionService extensionService) {
    GeneratorSummaryLoader generators = new GeneratorSummaryLoader(generatorManager);
    EffectorSummaryLoader effectors = new EffectorSummaryLoader(extensionService);
    // The same two loader instances back both registrations, so the text summary is always the
    // HTML one with its tags removed.
    registerCompositeLoader(CoreAttributeSpecs.SUMMARY.as(ValueFormat.HTML), generators, effectors);
    registerCompositeLoader(CoreAttributeSpecs.SUMMARY, generators.asText(), effectors.asText());
  }
}
