/*
 * Supplies a loader for the "history" attribute that maps each issue to identities of its change
 * history groups. The nested loader asks the change history manager for the histories of the whole
 * issue batch in one call. When the context exposes the loader cache it puts each history there,
 * then groups the identities by issue id. BulkItemLoader stores that map and serves it per issue.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChangeHistoryProvider implements AttributeLoaderProvider {
  private final ChangeHistoryManager myChangeHistoryManager;

  public ChangeHistoryProvider(ChangeHistoryManager changeHistoryManager) {
    myChangeHistoryManager = changeHistoryManager;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) throws StructureProviderException {
    // Only the attribute id "history" is handled. The spec is re-typed to
    // ExtendedValueTools.VALUE_FORMAT to fit BulkItemLoader's Object-valued spec.
    if(!"history".equals(attributeSpec.getId())) {
      return null;
    }
    return new HistoryItemLoader(attributeSpec.as(ExtendedValueTools.VALUE_FORMAT));
  }

  /**
   * Declared as an inner class so it can use the provider's change history manager.
   */
  private class HistoryItemLoader extends BulkItemLoader {
    public HistoryItemLoader(AttributeSpec<Object> spec) {
      super(spec);
    }

    @Override
    protected Map<Long, List<ItemIdentity>> preloadForIssues(@NotNull List<Issue> issues, @NotNull AttributeContext context) {
      List<ChangeHistory> histories = myChangeHistoryManager.getChangeHistoriesForUser(issues, null);
      // With no histories an empty map is returned, so every issue in the batch gets undefined.
      if (histories == null || histories.isEmpty()) {
        return Collections.emptyMap();
      } else {
        if (context instanceof LoaderCacheAccessor) {
          LoaderCacheAccessor lca = (LoaderCacheAccessor) context;
          histories.forEach(ch -> lca.putItemToCacheUnchecked(CoreIdentities.changeHistoryGroup(ch), ch));
        }

        // Example: histories h1 (issue 7), h2 (issue 9), h3 (issue 7) give {7: [group of h1, group
        // of h3], 9: [group of h2]}. Each list keeps the order returned by the manager, and issues
        // without history are absent.
        return histories.stream()
          .collect(Collectors.groupingBy(
            ChangeHistory::getIssueId,
            Collectors.mapping(c -> CoreIdentities.changeHistoryGroup(c.getId()), Collectors.toList())
          ));
      }
    }
  }
}
