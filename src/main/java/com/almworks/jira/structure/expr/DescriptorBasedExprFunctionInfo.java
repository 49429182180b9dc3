/*
 * Presents a function descriptor as ExprFunctionInfo by forwarding name, description and
 * documentation URL, and reports it as never hidden.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.extension.ExprFunctionDescriptor;
import com.atlassian.jira.util.I18nHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DescriptorBasedExprFunctionInfo implements ExprFunctionInfo {
  private final ExprFunctionDescriptor myDescriptor;

  public DescriptorBasedExprFunctionInfo(ExprFunctionDescriptor descriptor) {
    myDescriptor = descriptor;
  }

  @Override
  @NotNull
  public String getName() {
    return myDescriptor.getFunctionName();
  }

  @Nullable
  @Override
  public String getDescription(I18nHelper i18n) {
    return myDescriptor.getDescription();
  }

  @Nullable
  @Override
  public String getDocumentationUrl() {
    return myDescriptor.getDocumentationUrl();
  }

  @Override
  public boolean isHidden() {
    // Constant false, so descriptor-based functions are always listed.
    return false;
  }
}
