/*
 * Provides the core key attribute as one composite of four loaders, each bound to the item types
 * and Java class it handles. Issues and projects return their WithKey key, and users return their
 * username. Memos and planning tasks get a key computed from the item identity, and Insight
 * objects return their own key. All four loaders build their value the same way, with
 * AttributeValue.of on a string, and differ only in where that string comes from.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemClassAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.extension.item.generic.GenericItemTypeHelper;
import com.almworks.jira.structure.integration.insight.InsightObject;
import com.atlassian.jira.entity.WithKey;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;

public class KeyProvider extends SimpleAttributeProvider {
  public KeyProvider() {
    // Issues and projects share one loader because both are read through the common WithKey
    // interface.
    registerCompositeLoader(CoreAttributeSpecs.KEY,
      new ItemClassAttributeLoader<WithKey, String>(CoreAttributeSpecs.KEY, WithKey.class, "com.almworks.jira.structure:type-issue", "com.almworks.jira.structure:type-project") {
        @Override
        protected AttributeValue<String> getValue(@NotNull WithKey item, @NotNull ItemAttributeContext context) {
          return AttributeValue.of(item.getKey());
        }
      },
      new ItemClassAttributeLoader<ApplicationUser, String>(CoreAttributeSpecs.KEY, ApplicationUser.class, "com.almworks.jira.structure:type-user") {
        @Override
        protected AttributeValue<String> getValue(@NotNull ApplicationUser item, @NotNull ItemAttributeContext context) {
          return AttributeValue.of(item.getUsername());
        }
      },
      new ItemClassAttributeLoader<GenericItem, String>(CoreAttributeSpecs.KEY, GenericItem.class, "com.almworks.jira.structure:type-memo", "com.almworks.jira.structure:type-planning-task") {
        @Override
        protected AttributeValue<String> getValue(@NotNull GenericItem item, @NotNull ItemAttributeContext context) {
          // The loaded GenericItem is not used; the key is computed from the item identity held in
          // the context.
          return AttributeValue.of(getGenericItemKey(context.getItemId()));
        }
      },
      new ItemClassAttributeLoader<InsightObject, String>(CoreAttributeSpecs.KEY, InsightObject.class, "com.almworks.jira.structure:type-insight-object") {
        @Override
        protected AttributeValue<String> getValue(@NotNull InsightObject item, @NotNull ItemAttributeContext context) {
          return AttributeValue.of(item.getKey());
        }
      }
    );
  }

  /**
   * Delegates to GenericItemTypeHelper; it is called from the anonymous generic-item loader in the
   * constructor.
   */
  private String getGenericItemKey(ItemIdentity identity) {
    return GenericItemTypeHelper.getGenericItemKey(identity);
  }
}
