/*
 * Turns effects into RestEffectRecord lists for two cases: pending previews built from stored
 * effects, and effect records that were already applied. Both paths first collect every affected
 * item identity and load a description and URL for all of them in batched attribute queries. Only
 * then do they build each record, looking items up in that shared map. Effect text comes through
 * the effect provider registered for the effect's module key, or from the NO_EFFECT_PROVIDER error
 * response when no provider is found. Unresolved i18n texts are resolved against the item resolver
 * before being rendered in the current user's locale and HTML-encoded.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.effect.EffectProvider;
import com.almworks.jira.structure.api.effect.EffectResponse;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.effector.process.EffectRecord;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effector.I18nTextUnresolved;
import com.almworks.jira.structure.effectprovider.ConflictSupportingEffectProvider;
import com.almworks.jira.structure.effectprovider.HtmlDescriptionEffectProvider;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.lifecycle.ExtensionService.StructureEffectProviders;
import com.almworks.jira.structure.rest.v2.data.RestEffectRecord;
import com.almworks.jira.structure.rest.v2.data.RestItemDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.almworks.jira.structure.api.attribute.CoreAttributeSpecs.DISPLAYABLE_TEXT;
import static com.almworks.jira.structure.api.attribute.CoreAttributeSpecs.KEY;
import static com.almworks.jira.structure.api.attribute.SharedAttributeSpecs.URL;
import static com.almworks.jira.structure.api.item.CoreIdentities.isIssue;
import static com.almworks.jira.structure.api.item.CoreIdentities.isMemo;
import static com.almworks.jira.structure.api.item.CoreIdentities.isPlanningTask;
import static com.opensymphony.util.TextUtils.htmlEncode;

public class EffectRecordsSerializer {
  /**
   * Shared error response returned by resolve when no provider is registered for a module key; it
   * uses the same unavailable-provider text for both of its text arguments and lists no affected
   * items.
   */
  private static final EffectResponse NO_EFFECT_PROVIDER;
  static {
    I18nText unavailableText = new I18nText("s.ext.effect.unavailable-effect-provider");
    NO_EFFECT_PROVIDER = EffectResponse.error(unavailableText, unavailableText, Collections.emptyList());
  }

  private final ExtensionService myExtensionService;
  private final StructureAttributeService myAttributeService;
  private final ItemResolver myItemResolver;

  public EffectRecordsSerializer(ExtensionService extensionService, StructureAttributeService attributeService,
                                 ItemResolver itemResolver) {
    myExtensionService = extensionService;
    myAttributeService = attributeService;
    myItemResolver = itemResolver;
  }

  public List<RestEffectRecord> createRestPreviewRecords(List<StoredEffect> storedEffects, int firstIndex,
                                                         long processId) {
    // Keyed by object identity, so each list entry keeps its own resolved response even if two
    // stored effects compare equal; every effect is resolved once here and the result is reused in
    // the loop below.
    Map<StoredEffect, EffectResponse> responses = new IdentityHashMap<>();
    storedEffects.forEach(storedEffect -> responses.put(storedEffect, resolve(storedEffect)));
    ItemIdentitySet itemIds = new ItemIdentitySet();
    responses.values().forEach(effect -> itemIds.addAll(effect.getAffectedItems()));
    Map<ItemIdentity, ItemDescription> itemDescriptions = loadItemDescriptions(itemIds);
    List<RestEffectRecord> records = new ArrayList<>();
    for (StoredEffect se : storedEffects) {
      EffectResponse response = responses.get(se);
      RestEffectRecord record = new RestEffectRecord();
      // note: no undo for previews
      if (response.isError()) {
        record.isError = true;
      }
      EffectProvider provider = myExtensionService.getStructureEffectProviders().getEffectProvider(se.getModuleKey());
      // The conflict-aware provider is tested first, so it wins if a provider is of both kinds; it
      // receives the resolved message, while an HTML provider receives the raw description. Error
      // responses and any other provider fall back to HTML-encoded text in the user's locale.
      if (!response.isError() && provider instanceof ConflictSupportingEffectProvider) {
        ConflictSupportingEffectProvider conflictProvider = (ConflictSupportingEffectProvider) provider;
        record.effect = conflictProvider.getDescriptionHTML(se, resolveMessage(response.getDescription()));
      } else if (!response.isError() && provider instanceof HtmlDescriptionEffectProvider) {
        HtmlDescriptionEffectProvider htmlProvider = (HtmlDescriptionEffectProvider) provider;
        record.effect = htmlProvider.getDescriptionHTML(se, response.getDescription());
      } else {
        record.effect = htmlEncode(StructureUtil.getTextInCurrentUserLocale(resolveMessage(response.getDescription())));
      }
      record.affectedItems = createRestDescriptions(response.getAffectedItems(), itemDescriptions);
      record.processId = processId;
      // Indexes run on from firstIndex in list order: a firstIndex of 10 with three effects gives
      // 10, 11 and 12.
      record.index = firstIndex++;
      records.add(record);
    }
    return records;
  }

  /**
   * Uses the same batching as for previews: the item ids from all records go into one set, so an
   * item shared by several records is loaded once.
   */
  public List<RestEffectRecord> createRestAppliedRecords(List<EffectRecord> records) {
    ItemIdentitySet itemIds = new ItemIdentitySet();
    records.stream()
      .map(EffectRecord::getAffectedItems)
      .flatMap(Collection::stream)
      .forEach(itemIds::add);
    Map<ItemIdentity, ItemDescription> itemDescriptions = loadItemDescriptions(itemIds);
    return records.stream()
      .map(r -> createRestRecord(r, itemDescriptions))
      .collect(Collectors.toList());
  }

  /**
   * Error records get isError and no undo; successful ones get an undo text that describes their
   * undo effect, or null when they have none. The index is taken from the record's preview index
   * rather than counted here.
   */
  private RestEffectRecord createRestRecord(EffectRecord record, Map<ItemIdentity, ItemDescription> itemDescriptions) {
    RestEffectRecord restRecord = new RestEffectRecord();
    restRecord.effect = htmlEncode(StructureUtil.getTextInCurrentUserLocale(resolveMessage(record.getEffectMessage())));
    if (record.isError()) {
      restRecord.isError = true;
    } else {
      restRecord.undo = createUndo(record.getUndoEffect());
    }
    restRecord.affectedItems = createRestDescriptions(record.getAffectedItems(), itemDescriptions);
    restRecord.processId = record.getProcessId();
    restRecord.timestamp = record.getTimestamp();
    restRecord.index = record.getPreviewIndex();
    return restRecord;
  }

  /**
   * Only I18nTextUnresolved is resolved against the item resolver; any other text, including null,
   * is returned as is.
   */
  private I18nText resolveMessage(I18nText source) {
    return source instanceof I18nTextUnresolved
      ? ((I18nTextUnresolved) source).resolve(myItemResolver)
      : source;
  }

  @Nullable
  private String createUndo(@Nullable StoredEffect undo) {
    return undo == null
            ? null
            : htmlEncode(StructureUtil.getTextInCurrentUserLocale(
                    resolveMessage(resolve(undo).getDescription())));
  }

  /**
   * Looks the provider up by the stored effect's module key on every call; a missing provider
   * yields NO_EFFECT_PROVIDER rather than null, so callers can always read a description.
   */
  @NotNull
  private EffectResponse resolve(@NotNull StoredEffect se) {
    StructureEffectProviders providers = myExtensionService.getStructureEffectProviders();
    EffectProvider provider = providers.getEffectProvider(se.getModuleKey());
    return provider == null
      ? NO_EFFECT_PROVIDER
      : provider.resolve(se);
  }

  /**
   * Expects every id to be present in the map built by loadItemDescriptions; the output keeps the
   * order of itemIds and shows each identity through its toString.
   */
  @NotNull
  private List<RestItemDescription> createRestDescriptions(List<ItemIdentity> itemIds, Map<ItemIdentity, ItemDescription> itemDescriptions) {
    return itemIds.stream()
      .map(itemId -> {
        ItemDescription desc = itemDescriptions.get(itemId);
        return new RestItemDescription(itemId.toString(), desc.description, desc.url);
      }).collect(Collectors.toList());
  }

  /**
   * Splits ids into issues, memos or planning tasks, and everything else. The first two groups are
   * described by their KEY attribute and the rest by DISPLAYABLE_TEXT, and each group is loaded
   * with its own attribute query. The three groups are disjoint, so merging their maps overwrites
   * nothing.
   */
  private Map<ItemIdentity, ItemDescription> loadItemDescriptions(ItemIdentitySet itemIds) {
    ItemIdentitySet issueIdSet = new ItemIdentitySet();
    ItemIdentitySet genericItemIdSet = new ItemIdentitySet();
    ItemIdentitySet nonIssueIdSet = new ItemIdentitySet();
    itemIds.forEach(itemId -> {
      if (isIssue(itemId)) {
        issueIdSet.add(itemId);
      } else if (isMemo(itemId) || isPlanningTask(itemId)) {
        genericItemIdSet.add(itemId);
      } else {
        nonIssueIdSet.add(itemId);
      }
    });
    Map<ItemIdentity, ItemDescription> descriptionMap = new HashMap<>();
    descriptionMap.putAll(load(issueIdSet, KEY));
    descriptionMap.putAll(load(genericItemIdSet, KEY));
    descriptionMap.putAll(load(nonIssueIdSet, DISPLAYABLE_TEXT));
    return descriptionMap;
  }

  /**
   * Builds a temporary flat forest with one row per item, so the attribute service can compute the
   * chosen text attribute and the URL for all items in one call; an empty set builds no rows, so
   * the loop adds nothing and the map stays empty.
   */
  private Map<ItemIdentity, ItemDescription> load(ItemIdentitySet itemIdSet, AttributeSpec<String> spec) {
    ItemIdentity[] itemIds = itemIdSet.toArray(new ItemIdentity[0]);
    ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
    Arrays.stream(itemIds).forEach(builder::nextRow);
    ItemForest fragment = builder.build();
    LongList rows = fragment.getForest().getRows();
    List<AttributeSpec<?>> specs = Arrays.asList(spec, URL);
    RowValues values = myAttributeService.getAttributeValues(fragment, rows, specs);
    // rows were built in itemIds order, so the row index maps back to the item
    int i = 0;
    Map<ItemIdentity, ItemDescription> descriptionMap = new HashMap<>();
    for (LongIterator it : rows) {
      ItemDescription desc = new ItemDescription();
      desc.description = values.get(it.value(), spec);
      desc.url = values.get(it.value(), URL);
      descriptionMap.put(itemIds[i++], desc);
    }
    return descriptionMap;
  }

  /**
   * Per-item display text and URL, as read from the attribute values.
   */
  private static class ItemDescription {
    String description;
    String url;
  }
}
