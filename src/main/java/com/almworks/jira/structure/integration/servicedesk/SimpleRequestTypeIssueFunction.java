/*
 * Groups rows by Service Desk request type, asking Service Desk for each row's type through
 * ServiceDeskIntegration.loadRequestTypeByIssueId. It does not read a field index. The id map goes
 * to the parent class, and each type id that is found becomes a single group identity.
 */
package com.almworks.jira.structure.integration.servicedesk;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.StructureRow;
import com.atlassian.jira.issue.Issue;
import com.atlassian.servicedesk.api.requesttype.RequestType;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads request types
 */
public class SimpleRequestTypeIssueFunction extends AbstractRequestTypeIssueFunction<Integer> {
  private final ServiceDeskIntegration mySdIntegration;

  public SimpleRequestTypeIssueFunction(@Nullable ItemResolver itemResolver,
                                        @NotNull ItemIdentity empty,
                                        @NotNull ServiceDeskIntegration sdIntegration,
                                        @NotNull Map<Integer, RequestType> myIdIndex, @NotNull Locale locale) {
    super(itemResolver, empty, myIdIndex, null, locale);
    mySdIntegration = sdIntegration;
  }

  @NotNull
  @Override
  protected Integer getValue(@NotNull Issue issue) {
   // Returns 0 for every issue; the actual lookup happens in the row-based overload below.
   return 0;
  }

  @Nullable
  @Override
  protected Integer getValue(@NotNull StructureRow row) {
    // The row's item id is used as the issue id; null comes back when no type is found or the
    // lookup fails, since loadRequestTypeByIssueId gives null in both cases.
    RequestType requestType = mySdIntegration.loadRequestTypeByIssueId(row.getItemId().getLongId());
    return (requestType == null) ? null : requestType.getId();
  }

  @Nullable
  @Override
  protected Set<ItemIdentity> getGroups(@NotNull Integer requestTypeId) {
    // Each row falls into exactly one group: the request-type identity built from this id.
    return Collections.singleton(CoreIdentities.sdRequestType(requestTypeId));
  }

}
