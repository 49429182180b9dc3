/*
 * Immutable function info whose description is stored as an i18n key and looked up each time
 * getDescription is called. A key with no text behind it yields null instead of the raw key.
 */
package com.almworks.jira.structure.expr;

import com.atlassian.jira.util.I18nHelper;

import javax.annotation.concurrent.Immutable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Immutable
public class ExprFunctionInfoBean implements ExprFunctionInfo {
  private final String myName;
  private final String myDescriptionKey;
  private final String myDocumentationUrl;
  private final boolean myHidden;

  public ExprFunctionInfoBean(String name, String descriptionKey, String documentationUrl, boolean hidden) {
    myName = name;
    myDescriptionKey = descriptionKey;
    myDocumentationUrl = documentationUrl;
    myHidden = hidden;
  }

  @Override
  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  @Override
  public String getDescription(I18nHelper i18n) {
    // No key means no description, and the helper is not consulted.
    if (myDescriptionKey == null)
      return null;

    String text = i18n.getText(myDescriptionKey);
    // If getText returns the key unchanged, that counts as no text and null is returned; e.g. key
    // "a.b" with getText giving "a.b" yields null.
    return myDescriptionKey.equals(text) ? null : text;
  }

  @Nullable
  @Override
  public String getDocumentationUrl() {
    return myDocumentationUrl;
  }

  @Override
  public boolean isHidden() {
    return myHidden;
  }
}
