/*
 * Finds expression aggregations among the enabled plugin modules of the aggregation descriptor
 * type, matching names in canonical form. Every lookup asks the plugin accessor afresh and keeps
 * no cache, so modules enabled or disabled later are seen on the next call. Info objects wrap the
 * descriptors; the aggregation itself comes from the module.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.extension.ExprAggregationDescriptor;
import com.almworks.jira.structure.util.Util;
import com.atlassian.plugin.PluginAccessor;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The aggregations of the enabled aggregation modules, found by the canonical form of their names.
 */
public class ExprAggregationProviderImpl implements ExprAggregationProvider {
  private final PluginAccessor myPluginAccessor;

  public ExprAggregationProviderImpl(PluginAccessor pluginAccessor) {
    myPluginAccessor = pluginAccessor;
  }

  @Nullable
  @Override
  public ExprAggregation getAggregation(String name) {
    return Util.getModuleSafe(ExprAggregation.class, getDescriptor(name));
  }

  @Nullable
  @Override
  public ExprAggregationInfo getAggregationInfo(String name) {
    ExprAggregationDescriptor descriptor = getDescriptor(name);
    return descriptor == null ? null : new DescriptorBasedExprAggregationInfo(descriptor);
  }

  @NotNull
  @Override
  public List<ExprAggregationInfo> getAvailableAggregations() {
    // Lists every enabled descriptor, including ones whose names clash in canonical form.
    return getDescriptors().stream().map(DescriptorBasedExprAggregationInfo::new).collect(Collectors.toList());
  }

  @Nullable
  private ExprAggregationDescriptor getDescriptor(String name) {
    // A null name matches nothing and never reaches canonicalName.
    if (name == null) return null;
    String canonical = ExprExecutorUtil.canonicalName(name);
    // When two enabled modules share a canonical name, the first in the accessor's order wins.
    return getDescriptors().stream()
      .filter(d -> canonical.equals(ExprExecutorUtil.canonicalName(d.getAggregationName())))
      .findFirst().orElse(null);
  }

  private List<ExprAggregationDescriptor> getDescriptors() {
    return myPluginAccessor.getEnabledModuleDescriptorsByClass(ExprAggregationDescriptor.class);
  }
}
