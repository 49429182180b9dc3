/*
 * Decides whether a set of changed items touches any issue in a fixed set of issue ids fixed when
 * the filter is made. The forIssues factory stores the set, and accept scans the changed
 * identities against it.
 */
package com.almworks.jira.structure.api.generator.util;

import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.generator.ItemChangeFilter;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

/**
 * Accepts a change when it touches one of the issues that the generator used.
 */
public class BasicItemChangeFilter implements ItemChangeFilter {
  /**
   * Held by reference; neither forIssues nor the constructor copies it, so later changes to the
   * caller's set affect accept.
   */
  @NotNull
  private final LongSet myIssues;

  private BasicItemChangeFilter(@NotNull LongSet issues) {
    myIssues = issues;
  }

  @NotNull
  public static BasicItemChangeFilter forIssues(@NotNull LongSet issues) {
    return new BasicItemChangeFilter(issues);
  }

  @Override
  public boolean accept(@NotNull Set<ItemIdentity> itemIds, @NotNull StructureGenerator.ItemChangeFilterContext context) {
    // Returns true at the first issue identity whose long id is in the set; identities of other
    // types are skipped, and an empty itemIds gives false.
    for (ItemIdentity itemId : itemIds) {
      if (CoreIdentities.isIssue(itemId) && myIssues.contains(itemId.getLongId())) return true;
    }
    return false;
  }
}
