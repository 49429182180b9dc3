/*
 * Builds the URL attribute for items of the issue and project types from the context's base URL,
 * the fixed path "/browse/" and the item's key. The single loader is registered once in the
 * constructor and computes a value for each item it is asked about.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemClassAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.atlassian.jira.entity.WithKey;
import org.jetbrains.annotations.NotNull;

/**
 * Serves the URL attribute: the page of an issue or a project in Jira.
 */
public class UrlProvider extends SimpleAttributeProvider {
  public UrlProvider() {
    registerLoader(new ItemClassAttributeLoader<WithKey, String>(CoreAttributeSpecs.URL, WithKey.class,
      "com.almworks.jira.structure:type-issue", "com.almworks.jira.structure:type-project") {
      @Override
      protected AttributeValue<String> getValue(@NotNull WithKey item, @NotNull ItemAttributeContext context) {
        // A base URL B and key ABC-1 give "B/browse/ABC-1". The key is appended as it is, with no
        // encoding.
        return AttributeValue.of(context.getBaseUrl() + "/browse/" + item.getKey());
      }
    });
  }
}
