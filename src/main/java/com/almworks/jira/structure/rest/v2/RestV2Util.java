/*
 * Builds the REST form of one attribute subscription update from model objects, any of which may
 * be absent. createSubscriptionUpdate fills the result piece by piece: the id and starting
 * version, an error if one is given, and the loaded values per attribute and row when an update is
 * present. When the subscription is present it also adds inaccessible rows, attribute loading
 * errors and the still-loading flag. getAttributeErrorInfo turns each attribute error into a REST
 * error carrying the attribute-loader error code.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.attribute.AttributeErrorInfo;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.LoadedValue;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscription;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionUpdate;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.rest.RestVersion;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.rest.v2.data.RestSubscriptionUpdate;
import com.almworks.jira.structure.util.IntegerStreams;
import com.almworks.structure.commons.rest.RestStructureError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

class RestV2Util {
  static RestSubscriptionUpdate createSubscriptionUpdate(Long subscriptionId, @Nullable StructureException error,
    @Nullable AttributeSubscription subscription, @Nullable DataVersion fromVersion,
    @Nullable AttributeSubscriptionUpdate update, boolean stillLoading)
  {
    RestSubscriptionUpdate r = new RestSubscriptionUpdate();
    r.id = subscriptionId;
    // fromVersion stays null when no starting version is given.
    r.fromVersion = fromVersion == null ? null : RestVersion.fromModel(fromVersion);

    if (error != null) {
      r.error = RestStructureError.structureException(error);
    }

    if (update != null) {
      r.full = update.isFull();
      r.version = RestVersion.fromModel(update.getVersion());
      r.data = new ArrayList<>();
      // For each attribute spec a new AttributeData is added and a callback is returned; the
      // values source calls that callback with row ids and an extractor. Outdated rows from each
      // call are appended, so rows from earlier calls for the same spec are kept.
      update.getValues().consume(spec -> {
        RestSubscriptionUpdate.AttributeData ad = new RestSubscriptionUpdate.AttributeData();
        r.data.add(ad);
        ad.attribute = RestAttributeSpec.toRest(spec);
        // LinkedHashMap keeps the values in the order the rows were delivered.
        ad.values = new LinkedHashMap<>();
        return (rows, extractor) -> {
          List<Long> outdated = new ArrayList<>();
          for (LongIterator ii : rows) {
            long rowId = ii.value();
            LoadedValue<?> value = extractor.apply(rowId);
            // Rows with no loaded value are left out of values entirely.
            if (value == null) continue;
            AttributeValue<?> av = value.getValue();
            ad.values.put(rowId, av.getValue());
            // An outdated value is still put into values, and its row is also listed in outdated.
            if (value.isOutdated()) {
              outdated.add(rowId);
            }
          }
          if (!outdated.isEmpty()) {
            // outdated stays null when no call reported an outdated row.
            if (ad.outdated == null) {
              ad.outdated = outdated;
            } else {
              ad.outdated.addAll(outdated);
            }
          }
        };
      });
    }

    if (subscription != null) {
      LongSet inaccessibleRows = subscription.getInaccessibleRows();
      // Inaccessible rows and attribute errors stay null rather than empty lists when there are
      // none.
      if (!inaccessibleRows.isEmpty()) {
        r.inaccessibleRows = IntegerStreams.asStream(inaccessibleRows).boxed().collect(Collectors.toList());
      }

      Collection<AttributeErrorInfo> attributeErrors = subscription.drainAttributeErrors();
      if (!attributeErrors.isEmpty()) {
        r.attributeErrors = attributeErrors.stream().map(RestV2Util::getAttributeErrorInfo).collect(Collectors.toList());
      }

      // stillLoading is set only when a subscription is present; without one it stays unset even
      // if the argument is true.
      if (stillLoading) {
        r.stillLoading = true;
      }
    }

    return r;
  }

  private static RestSubscriptionUpdate.AttributeError getAttributeErrorInfo(AttributeErrorInfo aei) {
    RestSubscriptionUpdate.AttributeError ae = new RestSubscriptionUpdate.AttributeError();
    Throwable cause = aei.getCause();
    ae.attribute = RestAttributeSpec.toRest(aei.getAttributeSpec());
    ae.error = new RestStructureError();
    ae.error.code = InternalErrors.ATTRIBUTE_LOADER_PROBLEM.getCode();
    // With no cause only a generic text is set, and message, item and row stay empty.
    if (cause == null) {
      ae.error.error = "error loading attribute";
    } else {
      // Both error and message carry the cause's plain message; the item id, when present, is sent
      // as text.
      ae.error.error = ae.error.message = cause.getMessage();
      ae.error.localizedMessage = cause.getLocalizedMessage();
      ae.error.itemId = aei.getItemId() == null ? null : aei.getItemId().toString();
      ae.error.rowId = aei.getRowId();
    }
    return ae;
  }
}
