/*
 * Orders request type groups for issue grouping. sortRegularGroups looks up each group's request
 * type in the id index and sorts the groups by its name with a collator for the given locale.
 * Subclasses supply how each issue's request type is read.
 */
package com.almworks.jira.structure.integration.servicedesk;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.extension.generator.grouper.AbstractIssueSingleFunction;
import com.almworks.structure.commons.lucene.reader.IssueIndexReader;
import com.atlassian.servicedesk.api.requesttype.RequestType;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups issues by their request type. Groups are ordered by the names of the request types in the
 * user's language; request types that are not known go last.
 */
public abstract class AbstractRequestTypeIssueFunction<T> extends AbstractIssueSingleFunction<T> {
  @NotNull
  private final Map<Integer, RequestType> myIdIndex;
  @NotNull
  private final Collator myCollator;

  protected AbstractRequestTypeIssueFunction(@Nullable ItemResolver itemResolver, @NotNull ItemIdentity empty,
    @NotNull Map<Integer, RequestType> idIndex, @Nullable IssueIndexReader<T> reader, @NotNull Locale locale)
  {
    super(itemResolver, empty, reader);
    myIdIndex = idIndex;
    // The collator compares names by the rules of the locale rather than by char codes.
    myCollator = Collator.getInstance(locale);
  }

  @Override
  protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
    // Groups with no known name compare as null and go after every named one; ties come in the
    // order the set's stream yields them.
    return groups.stream()
      .sorted(Comparator.comparing((ItemIdentity group) -> name(group), Comparator.nullsLast(myCollator)))
      .collect(Collectors.toList());
  }

  @Nullable
  private String name(ItemIdentity group) {
    // Only identities with a long id can name a request type; the id is cast to int to match the
    // keys of the index.
    RequestType type = group.isLongId() ? myIdIndex.get((int) group.getLongId()) : null;
    return type == null ? null : type.getName();
  }
}
