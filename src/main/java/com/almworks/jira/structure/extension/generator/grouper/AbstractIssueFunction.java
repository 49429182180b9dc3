package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.generator.ItemChangeFilter;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.forest.item.ItemListBuilder;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.almworks.structure.commons.lucene.reader.IssueIndexReader;
import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups issue rows by a value of the issue. The value is read from the index for all issues of the
 * forest at once when a reader is given, else from each row; issues with no groups go into the
 * empty group, rows that are not issues into none. The function is also an item change filter: the
 * forest is grouped anew when an issue it grouped, or a group, changes.
 */
public abstract class AbstractIssueFunction<T> implements StructureGenerator.Grouper.GrouperFunction, ItemChangeFilter {
  @Nullable
  private final ItemResolver myGroupResolver;
  @NotNull
  private final ItemIdentity myEmptyGroup;
  @Nullable
  protected final IssueIndexReader<T> myReader;
  protected LongObjHppcOpenHashMap<T> myCache = new LongObjHppcOpenHashMap<>();
  private final ItemIdentitySet myRecordedItems = new ItemIdentitySet();
  private StructureGenerator.GenerationContext myContext;
  private StructureLuceneHelper myLuceneHelper;
  private boolean myPreloaded;

  /**
   * @param itemResolver checks that groups are items the user can see; null to take all groups
   * @param emptyGroup the group of issues with no value
   */
  protected AbstractIssueFunction(@Nullable ItemResolver itemResolver, @NotNull ItemIdentity emptyGroup,
    @Nullable IssueIndexReader<T> reader)
  {
    myGroupResolver = itemResolver;
    myEmptyGroup = emptyGroup;
    myReader = reader;
  }

  /**
   * @param luceneHelper reads the index; null to read values from the rows
   */
  public void setContext(@NotNull StructureGenerator.GenerationContext context, @Nullable StructureLuceneHelper luceneHelper) {
    myContext = context;
    myLuceneHelper = luceneHelper;
    myCache = GeneratorUtil.getIssueCache(context, getClass().getName(), null);
  }

  /**
   * @return the value of the issue of the row, or null if it has none
   */
  @Nullable
  protected T getValue(@NotNull StructureRow row) {
    Issue issue = row.getItem(Issue.class);
    return issue == null ? null : getValue(issue);
  }

  @NotNull
  protected abstract T getValue(@NotNull Issue issue);

  /**
   * @return the groups of the value; null or empty for the empty group
   */
  @Nullable
  protected abstract Set<ItemIdentity> getGroups(@NotNull T value);

  /**
   * @return the value read from the index, or null if it was not read
   */
  @Nullable
  protected T getValueFromCache(long issueId) {
    return myCache.get(issueId);
  }

  /**
   * @return the groups other than the empty one in the order of their rows; as given by default
   */
  protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
    return new ArrayList<>(groups);
  }

  /**
   * Notes that the grouping depends on the item of the row.
   */
  public void recordItem(@NotNull StructureRow row) {
    myRecordedItems.add(row.getItemId());
  }

  /**
   * @return the groups without those the user cannot see; the empty group if none is left
   */
  @NotNull
  public Set<ItemIdentity> filterUnavailableGroups(@Nullable Set<ItemIdentity> groups) {
    Set<ItemIdentity> r = new LinkedHashSet<>();
    if (groups != null) {
      for (ItemIdentity group : groups) {
        if (group.equals(myEmptyGroup) || myGroupResolver == null || myGroupResolver.resolveItem(group, Object.class) != null) r.add(group);
      }
    }
    return r.isEmpty() ? Collections.singleton(myEmptyGroup) : r;
  }

  @Override
  public Set<ItemIdentity> getGroups(@NotNull StructureRow row) {
    if (!CoreIdentities.isIssue(row.getItemId())) return Collections.emptySet();
    recordItem(row);
    preload();
    T value = myReader != null ? getValueFromCache(row.getItemId().getLongId()) : null;
    if (value == null) value = getValue(row);
    return filterUnavailableGroups(value == null ? null : getGroups(value));
  }

  @Override
  public boolean isExclusiveGroup(@NotNull ItemIdentity group) {
    return false;
  }

  @Override
  public void createGroupRows(Set<ItemIdentity> groups, @NotNull ItemListBuilder builder) {
    Set<ItemIdentity> regular = new LinkedHashSet<>(groups);
    boolean empty = regular.remove(myEmptyGroup);
    for (ItemIdentity group : sortRegularGroups(regular)) {
      builder.nextRow(group);
      myRecordedItems.add(group);
    }
    if (empty) builder.nextRow(myEmptyGroup);
  }

  @Override
  public boolean accept(@NotNull Set<ItemIdentity> itemIds, @NotNull StructureGenerator.ItemChangeFilterContext context) {
    for (ItemIdentity itemId : itemIds) {
      if (myRecordedItems.contains(itemId)) return true;
    }
    return false;
  }

  /**
   * Reads the values of all issues of the forest from the index, once.
   */
  private void preload() {
    if (myPreloaded || myReader == null || myLuceneHelper == null || myContext == null) return;
    myPreloaded = true;
    GeneratorUtil.readIssueFieldsFromIndex(myContext.previewForest().getForest().getRows(), myContext.previewForest(), myReader,
      myLuceneHelper, myCache, null);
  }
}
