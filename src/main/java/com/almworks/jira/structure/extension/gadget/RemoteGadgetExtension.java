/*
 * Turns gadget data describing attribute windows (a forest spec, row positions, attributes and an
 * old backend id) into new attribute subscriptions. getRestResponseData binds the data with
 * Jackson and hands the windows to subscribe. subscribe creates one subscription per usable
 * window, resolving row positions to row ids against the latest forest through
 * convertIndexesToRowIds and getForest. The reply holds the initial subscription data and a map
 * from each old backend id to its new subscription id.
 */
package com.almworks.jira.structure.extension.gadget;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscription;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionService;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.extension.StructureCoreExtension;
import com.almworks.jira.structure.api.extension.license.AppSupportInfo;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.util.JsonUtil;
import com.almworks.jira.structure.rest.v2.AttributeSubscriptionResource;
import com.almworks.jira.structure.rest.v2.data.RestSubscriptionData;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteGadgetExtension implements StructureCoreExtension {
  private static final Logger log = LoggerFactory.getLogger(RemoteGadgetExtension.class);
  private static final ObjectMapper MAPPER = JsonUtil.defaultMapper();

  /**
   * Read once per instance from a dark-feature setting, default 10000, and handed to every reply
   * through a supplier.
   */
  private final long myValuesTimeout = DarkFeatures.getLong("structure.attribute.remote-gadget.valuesTimeout", 10000L);
  private final AttributeSubscriptionService mySubscriptionService;
  private final ForestService myForestService;

  public RemoteGadgetExtension(AttributeSubscriptionService subscriptionService, ForestService forestService) {
    mySubscriptionService = subscriptionService;
    myForestService = forestService;
  }

  @Nullable
  @Override
  public Map<String, Object> getConfigurationForWidget() {
    return null;
  }

  /**
   * Bound from the gadget data by the shared mapper, so the public field names are the JSON keys;
   * oldBackendId is used only as a key in the returned mapping.
   */
  public static class AttributesWindow {
    public RestForestSpec forestSpec;
    public int[] rowIndexes;
    public List<RestAttributeSpec> attributes;
    public long oldBackendId;
  }

  @Nullable
  @Override
  public Object getRestResponseData(@Nullable Object gadgetData) {
    if (gadgetData == null) return null;
    AttributesWindow[] windows = MAPPER.convertValue(gadgetData, AttributesWindow[].class);
    // A null or empty array means no windows, so no response data at all.
    if (windows == null || windows.length == 0) return null;
    // Any StructureException or runtime failure while subscribing is logged with the raw data and
    // turned into a null response instead of propagating.
    try {
      return subscribe(windows);
    } catch (Exception e) {
      log.error("Failed to create subscription: {}", gadgetData, e);
      return null;
    }
  }

  private Object subscribe(AttributesWindow... windows) throws StructureException {
    Map<Long, Long> oldToNewIds = Maps.newHashMapWithExpectedSize(windows.length);
    List<RestSubscriptionData> subscribed = new ArrayList<>();
    for (AttributesWindow window : windows) {
      // Windows without a spec, attributes or row positions are skipped silently and get no entry
      // in the mapping.
      if (window.forestSpec == null || window.attributes == null || window.attributes.isEmpty() || window.rowIndexes == null ||
        window.rowIndexes.length <= 0) continue;
      AttributeSubscription subscription = mySubscriptionService.createSubscription();
      LongList rows = convertIndexesToRowIds(window);
      // For example, a five-row forest with positions [7, -1] leaves no rows, so the window is
      // logged and skipped.
      if (rows.isEmpty()) { // i.e. indexes beyond bounds
        log.warn("Subscription is empty. Spec: {}, row indices: {}, attrs: {}", window.forestSpec,
          Arrays.toString(window.rowIndexes), window.attributes);
        continue;
      }
      // Forest, attributes and rows are set together in one patch.
      subscription.changeSubscription(patch -> {
        patch.setForest(ForestSpec.fromRest(window.forestSpec));
        patch.setAttributes(RestAttributeSpec.fromRestCollection(window.attributes));
        patch.setRows(rows);
      });
      subscribed.add(AttributeSubscriptionResource.createReply(subscription, true, () -> myValuesTimeout, null, null, false));
      // If two windows share an oldBackendId, the later window's subscription id replaces the
      // earlier one.
      oldToNewIds.put(window.oldBackendId, subscription.getSubscriptionId());
    }
    // Null when no window produced a subscription; otherwise an immutable map with the keys
    // "subscriptions" and "mapping".
    return subscribed.isEmpty() ? null : ImmutableMap.builder().put("subscriptions", subscribed).put("mapping", oldToNewIds).build();
  }

  /**
   * Positions outside 0..size-1 are dropped and order is kept; with rows [101, 102, 103] and
   * positions [2, 0, 5] the result is [103, 101].
   */
  private LongList convertIndexesToRowIds(AttributesWindow win) throws StructureException {
    Forest forest = getForest(ForestSpec.fromRest(win.forestSpec));
    LongArray rows = new LongArray(win.rowIndexes.length);
    Arrays.stream(win.rowIndexes)
      .filter(idx -> idx >= 0 && idx < forest.size())
      .mapToLong(forest::getRow)
      .forEach(rows::add);
    return rows;
  }

  /**
   * Always uses the latest version of the forest source, so positions are resolved against its
   * current contents.
   */
  private Forest getForest(ForestSpec spec) throws StructureException {
    ForestSource source = myForestService.getForestSource(spec);
    return source.getLatest().getForest();
  }

  @Nullable
  @Override
  public AppSupportInfo getAppSupportInfo() {
    return null;
  }
}
