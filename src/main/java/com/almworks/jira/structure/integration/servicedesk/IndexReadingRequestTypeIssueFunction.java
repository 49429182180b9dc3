/*
 * Reads each issue's request type as an int id and turns it into a group, either through a cached
 * reader over the search index or from the issue's field value. Both paths map the stored key to
 * an id through the same key index. A missing field value or an unknown key gives 0, and 0 gets no
 * group.
 */
package com.almworks.jira.structure.integration.servicedesk;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.La;
import com.almworks.structure.commons.lucene.reader.CachedLaSingleValueReader;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.servicedesk.api.requesttype.RequestType;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups issues by their request type, read from the index of the request type field, which keeps
 * the request type's key. 0 stands for no request type.
 */
public class IndexReadingRequestTypeIssueFunction extends AbstractRequestTypeIssueFunction<Integer> {
  private final CustomField myRequestField;
  private final Map<String, RequestTypeWrapper> myKeyIndex;

  public IndexReadingRequestTypeIssueFunction(@Nullable ItemResolver itemResolver, @NotNull ItemIdentity empty,
    @NotNull CustomField requestField, @NotNull Map<String, RequestTypeWrapper> keyIndex,
    @NotNull Map<Integer, RequestType> idIndex, @NotNull Locale locale)
  {
    // Java forbids using instance fields in the super call, so the lambda captures the keyIndex
    // parameter and calls the static toId.
    super(itemResolver, empty, idIndex, new CachedLaSingleValueReader<>(requestField.getId(), La.adapt((String key) -> toId(keyIndex, key))), locale);
    myRequestField = requestField;
    myKeyIndex = keyIndex;
  }

  @NotNull
  @Override
  protected Integer getValue(@NotNull Issue issue) {
    Object key = myRequestField.getValue(issue);
    // Any non-null field value is looked up by its string form; a key not in the index also gives
    // 0.
    return key == null ? 0 : toId(myKeyIndex, key.toString());
  }

  @Nullable
  @Override
  protected Set<ItemIdentity> getGroups(@NotNull Integer requestTypeId) {
    // No group for 0, so issues without a known request type are not put under any request type
    // group.
    return requestTypeId == 0 ? null : Collections.singleton(CoreIdentities.sdRequestType(requestTypeId));
  }

  private static int toId(Map<String, RequestTypeWrapper> keyIndex, String key) {
    RequestTypeWrapper wrapper = keyIndex.get(key);
    // An unknown key gives 0, the same value as an empty field.
    return wrapper == null ? 0 : wrapper.getType().getId();
  }
}
