/*
 * Counts a Jira issue's links as a number attribute. createAttributeLoader accepts only specs with
 * id "links-count" and number format, then reads the link type and direction from the spec
 * parameters. It builds an inner loader that asks the provider's shared IssueLinkManager for each
 * issue's links. The direction flags and the type filter are fixed when the loader is built, so
 * each parameter set gets its own loader.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.SpecParams;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueLinksCountProvider implements AttributeLoaderProvider {
  public static final String ATTRIBUTE_ID = "links-count";

  private final IssueLinkManager myIssueLinkManager;

  public IssueLinksCountProvider(IssueLinkManager issueLinkManager) {
    myIssueLinkManager = issueLinkManager;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) throws StructureProviderException {
    // Returning null declines the spec so other providers may handle it; a non-number format below
    // is declined the same way.
    if (!ATTRIBUTE_ID.equals(attributeSpec.getId()))
      return null;

    ValueFormat format = attributeSpec.getFormat();
    if (!ValueFormat.NUMBER.equals(format))
      return null;

    SpecParams params = attributeSpec.getParams();
    long linkTypeId = params.getLong("linkTypeId");
    // The "inward" parameter has three states; when it is absent it stays null, which means both
    // directions are counted.
    Boolean inward = params.has("inward") ? params.getBoolean("inward") : null;
    return new IssueLinksCountLoader(ValueFormat.NUMBER.cast(attributeSpec), linkTypeId, inward);
  }

  private class IssueLinksCountLoader extends ItemTypeAttributeLoader<Number> {
    private final boolean myIncludeInward;
    private final boolean myIncludeOutward;
    private final Predicate<IssueLink> myLinkTypeFilter;

    public IssueLinksCountLoader(AttributeSpec<Number> spec, long linkTypeId, Boolean inward) {
      super(spec, "com.almworks.jira.structure:type-issue");
      // Direction mapping: null counts both sides, true counts only inward links, false counts
      // only outward links, so the two flags are never both false.
      myIncludeInward = inward == null || inward;
      myIncludeOutward = inward == null || !inward;

      // A link type id of 0 turns off type filtering, so links of every type are counted.
      if (linkTypeId == 0) {
        myLinkTypeFilter = l -> true;
      } else {
        myLinkTypeFilter = l -> l.getLinkTypeId() == linkTypeId;
      }
    }

    @Override
    public AttributeValue<Number> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
      long issueId = itemId.getLongId();
      // A direction that is turned off skips the manager call entirely. For example, with 2
      // matching inward and 3 matching outward links, a null direction gives 5 and true gives 2.
      long nInward = !myIncludeInward ? 0 : myIssueLinkManager.getInwardLinks(issueId).stream().filter(myLinkTypeFilter).count();
      long nOutward = !myIncludeOutward ? 0 : myIssueLinkManager.getOutwardLinks(issueId).stream().filter(myLinkTypeFilter).count();
      return AttributeValue.of(nInward + nOutward);
    }
  }
}
