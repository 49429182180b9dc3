/*
 * Narrows the shared issue grouping function so that every group is exclusive: isExclusiveGroup
 * answers true where the base class answers false. Reading values, the empty group and change
 * tracking are all inherited unchanged.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.structure.commons.lucene.reader.IssueIndexReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups issues by a value that puts each issue into one group.
 */
public abstract class AbstractIssueSingleFunction<T> extends AbstractIssueFunction<T> {
  protected AbstractIssueSingleFunction(@Nullable ItemResolver itemResolver, @NotNull ItemIdentity emptyGroup,
    @Nullable IssueIndexReader<T> reader)
  {
    super(itemResolver, emptyGroup, reader);
  }

  @Override
  public boolean isExclusiveGroup(@NotNull ItemIdentity group) {
    return true;
  }
}
