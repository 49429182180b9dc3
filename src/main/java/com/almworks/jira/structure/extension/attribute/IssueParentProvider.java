/*
 * Supplies the "parent" attribute for issue items. Any other spec id returns null; otherwise it
 * builds an issue loader whose value is the parent issue's identity, or null when the issue has no
 * parent.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.util.ExtendedValueTools;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueParentProvider implements AttributeLoaderProvider {
  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) throws StructureProviderException {
    if (!"parent".equals(attributeSpec.getId()))
      return null;
    // The loader is built for the spec viewed through as() in the extended value format, so its
    // values are item identities rather than issues.
    return AttributeLoaders.issueLoader(attributeSpec.as(ExtendedValueTools.VALUE_FORMAT))
      .valueFunction(i -> i.getParentId() == null ? null : CoreIdentities.issue(i.getParentId()))
      .build();
  }
}
