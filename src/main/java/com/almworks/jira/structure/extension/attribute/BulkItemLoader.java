/*
 * Base class for issue attribute loaders that fetch items for a whole batch of issues at once.
 * preload gathers the issue ids among the requested items and resolves each issue from the loader
 * cache. It then lets the subclass's preloadForIssues build a map from issue id to items, and
 * stores that map in the context. getValue later reads the map for one issue, so preload must have
 * run on the same context first.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.IssueAttributeLoader;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.atlassian.jira.issue.Issue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles the boilerplate of issue-based bulk loaders
 */
public abstract class BulkItemLoader extends IssueAttributeLoader<Object> {
  /**
   * Context object key built from the spec's string form, so loaders whose specs print differently
   * keep separate maps in one context.
   */
  private final String myResultsKey;

  public BulkItemLoader(AttributeSpec<Object> spec) {
    super(spec);
    myResultsKey = "RESULTS_MAP_" + spec.toString();
  }

  /**
   * Implements the actual bulk loading for a pile of issues
   * @param issues bunch of Issues
   * @param context context
   * @return map from issue id to the items loaded for that issue
   */
  protected abstract Map<Long, List<ItemIdentity>> preloadForIssues(@NotNull List<Issue> issues, @NotNull AttributeContext context);

  @Nullable
  @Override
  protected AttributeValue<Object> getValue(@NotNull Issue issue, @NotNull ItemAttributeContext context) {
    // No stored map means preload never ran for this context, which is reported as an error value
    // rather than undefined.
    Map<Long, List<ItemIdentity>> results = context.getObject(myResultsKey);
    if(results == null) {
      return AttributeValue.error();
    }

    // An issue missing from the map had no items found for it by the subclass, giving undefined
    // rather than an empty list.
    var list = results.get(issue.getId());
    if(list == null) {
      return AttributeValue.undefined();
    }

    // Wrapped so callers cannot change the list held inside the stored map.
    return AttributeValue.of(Collections.unmodifiableList(list));
  }

  @Override
  public void preload(@NotNull Collection<ItemIdentity> itemIdentities, @NotNull AttributeContext context) {
    Set<Long> issueIds = new HashSet<>();
    // Only issue identities are used; other item types are ignored, and repeated issues collapse
    // into one id in the set.
    for (ItemIdentity itemIdentity : itemIdentities) {
      if (CoreIdentities.isIssue(itemIdentity)) {
        issueIds.add(itemIdentity.getLongId());
      }
    }
    // Issues can only be resolved through a LoaderCacheAccessor. With no issues or no cache
    // access, an empty map is still stored, so getValue returns undefined instead of an error.
    if (!issueIds.isEmpty() && context instanceof LoaderCacheAccessor) {
        LoaderCacheAccessor cacheAccessor = (LoaderCacheAccessor) context;
        List<Issue> issues = issueIds.stream()
          .map(id -> cacheAccessor.getItemFromCache(CoreIdentities.issue(id), Issue.class))
          .collect(Collectors.toList());

        Map<Long, List<ItemIdentity>> result = preloadForIssues(issues, context);
        context.putObject(myResultsKey, Collections.unmodifiableMap(result));
      } else {
      context.putObject(myResultsKey, Collections.<Long, List<ItemIdentity>>emptyMap());
      }
  }
}
