/*
 * Supplies two issue attributes based on the agile epic link type: "epicIssue" follows links
 * inward and gives one issue identity, and "epicStories" follows links outward and gives a list of
 * issue identities. For each batch, preload collects the matching links for all requested issues
 * into an IntTreeIndex keyed by issue id. It stores that index in the attribute context under a
 * key that depends on the attribute. loadValue then reads the item's children from that index and
 * converts them with the function chosen when the loader was created. Without a preloaded index
 * the value is undefined.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.integers.IntIterator;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.extension.IssueLinksUtil;
import com.almworks.jira.structure.extension.generator.extender.IntArrayTreeIndex;
import com.almworks.jira.structure.extension.generator.extender.IntTreeIndex;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.jira.structure.util.IntegerStreams;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.issuelink.IssueLinksBulkSource;
import com.almworks.structure.commons.issuelink.LinkDirection;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Provides link based attributes: epic/issue and epic/stories
public class EpicLinksProvider implements AttributeLoaderProvider {
  /**
   * Source of the epic link type, read again on every preload.
   */
  private final GreenHopperIntegration myAgileIntegration;
  private final IssueLinksBulkSource myLinksSource;
  private final ForestAccessCache myForestAccessCache;

  public EpicLinksProvider(
    GreenHopperIntegration agileIntegration, IssueLinksBulkSource linksSource,
    ForestAccessCache forestAccessCache) {
    myAgileIntegration = agileIntegration;
    myLinksSource = linksSource;
    this.myForestAccessCache = forestAccessCache;
  }

  /**
   * Builds the spec that createAttributeLoader recognizes as the epicIssue attribute.
   */
  public static AttributeSpec<?> createEpicIssueSpec() {
    return new AttributeSpec("epicIssue", ExtendedValueTools.VALUE_FORMAT);
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) throws StructureProviderException {
    // Each attribute uses its own context key, so both can be preloaded into one context without
    // overwriting each other.
    if ("epicIssue".equals(attributeSpec.getId())) {
      return new EpicLinksLoader(attributeSpec, LinkDirection.INWARD, "issue_epic_index", this::asSingleItem);
    }
    if ("epicStories".equals(attributeSpec.getId())) {
      return new EpicLinksLoader(attributeSpec, LinkDirection.OUTWARD, "epic_stories_index", this::asItemsList);
    }
    return null;
  }

  /**
   * Only the first linked id is used and any others are ignored; an empty iterator gives
   * undefined.
   */
  private AttributeValue<Object> asSingleItem(IntIterator linkedIds) {
    if (!linkedIds.hasNext()) {
      return AttributeValue.undefined();
    }
    int epicId = linkedIds.next().value();
    return AttributeValue.of(CoreIdentities.issue(epicId));
  }

  /**
   * An empty iterator gives an empty list, not undefined.
   */
  private AttributeValue<Object> asItemsList(IntIterator linkedIds) {
    Stream<ItemIdentity> stream = IntegerStreams.asStream(linkedIds)
      .mapToObj(CoreIdentities::issue);
    return AttributeValue.of(stream.collect(Collectors.toList()));
  }

  private class EpicLinksLoader extends ItemTypeAttributeLoader<Object> {
    private final LinkDirection myLinkDirection;
    private final String myContextKey;
    private final Function<IntIterator, AttributeValue<Object>> myValueFunction;

    public EpicLinksLoader(AttributeSpec<?> spec, LinkDirection linkDirection, String contextKey,
      Function<IntIterator, AttributeValue<Object>> valueFunction) {
      // The value format is forced to the extended value format, and the loader applies only to
      // issue items.
      super(spec.as(ExtendedValueTools.VALUE_FORMAT), "com.almworks.jira.structure:type-issue");
      myLinkDirection = linkDirection;
      myContextKey = contextKey;
      myValueFunction = valueFunction;
    }

    @Override
    @Nullable
    public Set<AttributeContextDependency> getContextDependencies() {
      // Only USER is declared, so the value is not tied to any structure trail.
      return Collections.singleton(AttributeContextDependency.USER);
    }

    @Override
    public void preload(@NotNull Collection<ItemIdentity> itemIds, @NotNull AttributeContext context) {
      Long linkTypeId = JiraFunc.LINKTYPE_ID.apply(myAgileIntegration.getEpicLinkType());
      // With no epic link type, nothing is stored, and loadValue returns undefined for every item.
      if (linkTypeId == null) {
        return;
      }
      // Item ids are read with getLongId, which relies on every requested item being a long-id
      // issue.
      LongArray issueIds = new LongArray(itemIds.stream().mapToLong(ItemIdentity::getLongId).toArray());
      IntTreeIndex epicStories = new IntArrayTreeIndex();
      // Each matching link is added to the index through epicStories::add; the same index type is
      // used for both directions despite the variable's name.
      IssueLinksUtil.collectMatchingLinkedIssues(issueIds, linkTypeId, myLinkDirection, false, myLinksSource,
          myForestAccessCache, null, null, epicStories::add);
      context.putObject(myContextKey, epicStories);
    }

    @Nullable
    @Override
    public AttributeValue<Object> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
      // A missing index means preload was skipped or found no epic link type.
      IntTreeIndex linkedIssuesIndex = (IntTreeIndex) context.getObject(myContextKey);
      if (linkedIssuesIndex == null) {
        return AttributeValue.undefined();
      }
      // null here means the issue had no matching links in this batch.
      IntIterator linkedIds = linkedIssuesIndex.getChildren(itemId.getLongId());
      if (linkedIds == null){
        return AttributeValue.undefined();
      }
      // Applies asSingleItem or asItemsList, whichever this loader was given.
      return myValueFunction.apply(linkedIds);
    }
  }

}
