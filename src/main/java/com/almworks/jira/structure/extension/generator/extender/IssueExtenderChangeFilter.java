package com.almworks.jira.structure.extension.generator.extender;

import com.almworks.integers.IntOpenHashSet;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableIntSet;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.generator.ItemChangeFilter;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.jira.structure.util.Util;

import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>Accepts change events for issues that match one of the following rules:
 * <ul>
 *   <li>the issue was recorded by {@link #recordIssue(long)}</li>
 *   <li>a parent of the changed issue was recorded. Parent calculation is specified by {@link #myParentIds} function passed
 *   to the constructor of the filter</li>
 *   <li>(optional) the issue was recorded as a <i>child</i> by calls to
 *   {@link #recordChild(long)}. You can control this rule by specifying {@code trackChildren} parameter of
 *   {@link #getOrCreate(StructureGenerator.GenerationContext, boolean, Function, ProjectScopeCache)}</li>
 * </ul></p>
 * <p>The same instance of this filter is shared by all extenders within one generation context.</p>
 */
public class IssueExtenderChangeFilter implements ItemChangeFilter {
  /**
   * A key used as a marker to find an instance of filter among attached filters.
   */
  public static final Object CONTEXT_KEY = new Object();

  @NotNull
  private final ProjectScopeCache myScopeCache;

  /**
   * Issues recorded with {@link #recordIssue(long)}
   */
  @NotNull
  private final WritableIntSet myIssuesSeen = new IntOpenHashSet();

  /**
   * Children recorded by {@link #recordChild(long)}
   */
  @Nullable
  private final WritableIntSet myChildren;

  /**
   * The strategy for calculating parents of a changed item
   */
  @NotNull
  private final Function<? super LongSizedIterable, ? extends LongIterable> myParentIds;

  private IssueExtenderChangeFilter(
    @NotNull ProjectScopeCache scopeCache,
    @Nullable WritableIntSet children,
    @NotNull Function<? super LongSizedIterable, ? extends LongIterable> parentIds
  ) {
    myScopeCache = scopeCache;
    myChildren = children;
    this.myParentIds = parentIds;
  }

  /**
   * An issue recorded directly is dropped from the children set. isSeen still accepts it through
   * myIssuesSeen.
   */
  public void recordIssue(long issueId) {
    int issueIdInt = Util.toInt(issueId);
    myIssuesSeen.add(issueIdInt);
    if (myChildren != null)
      myChildren.remove(issueIdInt);
  }

  /**
   * This does nothing when the filter was created without child tracking.
   */
  public void recordChild(long issueId) {
    if (myChildren != null)
      myChildren.add(Util.toInt(issueId));
  }

  @Override
  public boolean accept(@NotNull Set<ItemIdentity> itemIds, @NotNull StructureGenerator.ItemChangeFilterContext context) {
    // Fast path: accept as soon as a changed issue was itself recorded, before any parent lookup.
    if (itemIds.stream().filter(CoreIdentities::isIssue).mapToLong(ItemIdentity::getLongId).anyMatch(this::isSeen))
      return true;
    LongArray issues = new LongArray();
    itemIds.stream().filter(CoreIdentities::isIssue).mapToLong(ItemIdentity::getLongId).forEach(issues::add);
    if (issues.isEmpty())
      return false;
    // Out-of-scope issues are dropped before their parents are computed. If none remain, the event
    // is ignored.
    issues = GeneratorUtil.removeOutOfScopeIssues(issues, myScopeCache);
    if (issues.isEmpty())
      return false;
    // The event is accepted when any parent of a remaining issue was recorded or tracked as a
    // child.
    LongIterable parentIds = myParentIds.apply(issues);
    for (LongIterator it : parentIds)
      if (isSeen(it.value()))
        return true;
    return false;
  }

  private boolean isSeen(long issueId) {
    int issueIdInt = Util.toInt(issueId);
    // Ids are compared after narrowing to int, the same way they were recorded.
    return myIssuesSeen.contains(issueIdInt) || (myChildren != null && myChildren.contains(issueIdInt));
  }

  @NotNull
  public static IssueExtenderChangeFilter getOrCreate(@NotNull StructureGenerator.GenerationContext context, boolean trackChildren,
    @NotNull Function<? super LongSizedIterable, ? extends LongIterable> parentIds, @NotNull ProjectScopeCache scopeCache)
  {
    // Only the first caller creates and registers the filter. Later callers get that instance, and
    // their trackChildren, parentIds and scopeCache arguments are ignored.
    IssueExtenderChangeFilter filter = (IssueExtenderChangeFilter) context.getTempObject(CONTEXT_KEY);
    if (filter == null) {
      filter = new IssueExtenderChangeFilter(scopeCache, trackChildren ? new IntOpenHashSet() : null, parentIds);
      context.addItemChangeFilter(filter);
      context.putTempObject(CONTEXT_KEY, filter);
    }
    return filter;
  }
}
