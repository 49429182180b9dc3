/*
 * Presents an aggregation descriptor as ExprAggregationInfo by forwarding the name, description
 * and documentation URL to it.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.extension.ExprAggregationDescriptor;
import com.atlassian.jira.util.I18nHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DescriptorBasedExprAggregationInfo implements ExprAggregationInfo {
  private final ExprAggregationDescriptor myDescriptor;

  public DescriptorBasedExprAggregationInfo(ExprAggregationDescriptor descriptor) {
    myDescriptor = descriptor;
  }

  @Override
  @NotNull
  public String getName() {
    return myDescriptor.getAggregationName();
  }

  @Nullable
  @Override
  public String getDescription(I18nHelper i18n) {
    // The i18n helper is ignored; the descriptor's description is returned as is.
    return myDescriptor.getDescription();
  }

  @Nullable
  @Override
  public String getDocumentationUrl() {
    return myDescriptor.getDocumentationUrl();
  }
}
