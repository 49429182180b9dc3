/*
 * Offers static checks for whether a row's item can be shown, which trust a visible-for-sure flag
 * first and otherwise try to load the item.
 */
package com.almworks.jira.structure.row;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.StructureRows;
import com.atlassian.jira.issue.Issue;

import org.jetbrains.annotations.NotNull;

public class RowUtil {
  public static boolean isVisibleIssue(@NotNull StructureRow row) {
    // Because of short-circuiting, the issue is loaded only when the row is an issue and is not
    // already known to be visible, and a null load means not visible.
    return CoreIdentities.isIssue(row.getItemId()) && (StructureRows.isItemVisibleForSure(row) || row.getItem(Issue.class) != null);
  }

  public static boolean isVisibleItem(@NotNull StructureRow row) {
    // Works the same way for any item type, since asking for Object accepts whatever item the row
    // resolves to.
    return StructureRows.isItemVisibleForSure(row) || row.getItem(Object.class) != null;
  }
}
