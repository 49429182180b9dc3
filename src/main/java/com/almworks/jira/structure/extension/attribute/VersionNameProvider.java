/*
 * Computes attributes for rows whose item is a VersionName. The constructor registers five loaders
 * that feed one another. IssuesAggregateLoader gathers the sorted ids of issues below such a row,
 * and ProjectsLoader turns them into the sorted ids of those issues' projects. The three
 * ProjectDependentLoader subclasses then find the versions with the row's name in those projects
 * and derive a summary, an icon and a description from them. When no project or version is found,
 * the fallbacks are the name itself as summary, a mixed-state icon and no description.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractAggregateLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemClassAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.extension.generator.VersionSupport;
import com.almworks.jira.structure.extension.item.VersionName;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.almworks.jira.structure.extension.attribute.InternalAttributeSpecs.AGGREGATED_SUMMARY;
import static com.almworks.jira.structure.util.Util.emptySpan;
import static com.almworks.jira.structure.util.Util.htmlEncode;
import static java.util.Comparator.comparing;
import static java.util.Comparator.naturalOrder;
import static java.util.Comparator.nullsLast;
import static java.util.stream.Collectors.joining;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.normalizeSpace;

public class VersionNameProvider extends SimpleAttributeProvider {
  /**
   * The core icon and description specs carry an "aggregate" = true parameter, and the loaders
   * below serve those specs.
   */
  public static final AttributeSpec<String> ICON = CoreAttributeSpecs.ICON.withParam("aggregate", true);
  public static final AttributeSpec<String> DESCRIPTION = CoreAttributeSpecs.DESCRIPTION.withParam("aggregate", true);
  /**
   * Internal specs that only pass id lists between the loaders in this class.
   */
  private static final AttributeSpec<LongList> PROJECT_IDS =
    new AttributeSpec<>("issue-project-ids", new ValueFormat<>("issue-project-ids", LongList.class));
  private static final AttributeSpec<LongList> ISSUE_IDS =
    new AttributeSpec<>("children-issue-ids", new ValueFormat<>("children-issue-ids", LongList.class));

  public VersionNameProvider(ItemResolver resolver) {
    registerLoader(new IssuesAggregateLoader());
    registerLoader(new ProjectsLoader(resolver));
    registerLoader(new VersionNameSummaryLoader());
    registerLoader(new VersionNameIconLoader());
    registerLoader(new VersionNameDescriptionLoader());
  }

  @NotNull
  private static AttributeValue<LongList> toSortedListValue(@NotNull LongSet set) {
    if (set.isEmpty())
      return AttributeValue.undefined();
    else {
      LongArray r = new LongArray(set.size());
      r.addAll(set);
      r.sort();
      return AttributeValue.of(r);
    }
  }

  private static abstract class ProjectDependentLoader<A> extends ItemClassAttributeLoader<VersionName, A> {

    protected ProjectDependentLoader(AttributeSpec<A> spec) {
      super(spec, VersionName.class, new String[] {"com.almworks.jira.structure:type-version-name"});
    }

    @Override
    protected AttributeValue<A> getValue(@NotNull VersionName versionName, ItemAttributeContext context)
    {
      // A null or empty list means no project was found for the row, so the subclass fallback is
      // used.
      LongList projectIds = context.getDependencyValue(PROJECT_IDS);
      if (projectIds == null || projectIds.isEmpty())
        return getFallbackValue(versionName, context);

      // The LinkedHashSet keeps insertion order and drops duplicates: projects come in ascending
      // id order, and within a project versions are sorted by PROJECTCONSTANT_ID with nulls last.
      Set<Version> versions = new LinkedHashSet<>(projectIds.size());
      for (LongIterator ii : projectIds)
        VersionSupport.findVersions(versionName.getName(), ii.value()).stream()
          .filter(Objects::nonNull)
          .sorted(comparing(JiraFunc.PROJECTCONSTANT_ID, nullsLast(naturalOrder())))
          .forEach(versions::add);
      if (versions.isEmpty()) {
        return getFallbackValue(versionName, context);
      } else {
        return getValue(versions, context);
      }
    }

    protected AttributeValue<A> getFallbackValue(@NotNull VersionName versionName, ItemAttributeContext context) {
      return AttributeValue.undefined();
    }

    protected abstract AttributeValue<A> getValue(Set<Version> versions, ItemAttributeContext context);

    @NotNull
    @Override
    public Set<AttributeSpec<?>> getAttributeDependencies() {
      return Collections.singleton(PROJECT_IDS);
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      return AttributeCachingStrategy.SHOULD;
    }

    /**
     * Picks the first version in set order whose normalized description is not blank, otherwise
     * the first version. orElse evaluates its argument eagerly, so the set must not be empty;
     * getValue only passes non-empty sets.
     */
    static Version findFirstVersion(Set<Version> versions) {
      return versions.stream()
        .filter(v -> isNotBlank(descriptionToKey(JiraFunc.PROJECTCONSTANT_DESCRIPTION.apply(v))))
        .findFirst().orElse(versions.iterator().next());
    }

    static String descriptionToKey(String desc) {
      // For example, "  Sprint   Goal " becomes "sprint goal", so descriptions that differ only in
      // spacing or case share a key.
      return desc == null ? null : normalizeSpace(desc).toLowerCase(Locale.ROOT);
    }
  }

  private static class VersionNameIconLoader extends ProjectDependentLoader<String> {
    /**
     * These classes are shown both when no version is found and when the versions' icons disagree.
     */
    private final String[] MIXED_STATE_CLASSES = new String[]{"alm", "alm-fw", "alm-version-name"};

    public VersionNameIconLoader() {
      super(ICON);
    }

    @Override
    protected AttributeValue<String> getFallbackValue(@NotNull VersionName versionName, ItemAttributeContext context) {
      return AttributeValue.of(emptySpan(MIXED_STATE_CLASSES));
    }

    @Override
    protected AttributeValue<String> getValue(@NotNull Set<Version> versions, ItemAttributeContext context) {
      String[] iconCSS = null;
      // For example, icons A, A, B: the third differs from the first, so the mixed-state icon is
      // shown; if every icon is A, icon A is shown. Arrays.equals treats two nulls as equal, and
      // if no icon is found the result is undefined.
      for (Version v : versions) {
        String[] next = IconProvider.VersionIconLoader.getVersionIconCSS(v);
        if (iconCSS == null)
          iconCSS = next;

        if (!Arrays.equals(iconCSS, next))
          return AttributeValue.of(emptySpan(MIXED_STATE_CLASSES)); // found different states
      }
      return iconCSS == null ? AttributeValue.undefined() : AttributeValue.of(emptySpan(iconCSS));
    }
  }

  private static class VersionNameSummaryLoader extends ProjectDependentLoader<String> {
    public VersionNameSummaryLoader() {
      super(AGGREGATED_SUMMARY);
    }

    @Override
    protected AttributeValue<String> getFallbackValue(@NotNull VersionName versionName, ItemAttributeContext context) {
      return AttributeValue.of(versionName.getName());
    }

    @Override
    protected AttributeValue<String> getValue(@NotNull Set<Version> versions, ItemAttributeContext context) {
      // The summary is the name of the first version, preferring one that has a description.
      Version version = findFirstVersion(versions);
      return version == null ? AttributeValue.undefined()
        : AttributeValue.ofNullable(JiraFunc.PROJECTCONSTANT_NAME.apply(version));
    }
  }

  private static class VersionNameDescriptionLoader extends ProjectDependentLoader<String> {
    public VersionNameDescriptionLoader() {
      super(DESCRIPTION);
    }

    @Override
    protected AttributeValue<String> getValue(@NotNull Set<Version> versions, ItemAttributeContext context) {
      // Versions are grouped by normalized description. The LinkedHashMap keeps the order in which
      // keys are first seen, and each TreeSet orders its group by version id, so first() is the
      // lowest id.
      Map<String, SortedSet<Version>> versionsByDescKey = new LinkedHashMap<>();
      for (Version v : versions) {
        String key = descriptionToKey(JiraFunc.PROJECTCONSTANT_DESCRIPTION.apply(v));
        // Versions with a blank description are left out; if none has a description, the value is
        // undefined.
        if (isNotBlank(key))
          versionsByDescKey.compute(key, (k, value) -> {
            value = value == null ? new TreeSet<>(comparing(Version::getId)) : value;
            value.add(v);
            return value;
          });
      }
      if (versionsByDescKey.isEmpty())
        return AttributeValue.undefined();

      Version firstVersion = findFirstVersion(versions);
      String firstDescription = JiraFunc.PROJECTCONSTANT_DESCRIPTION.apply(firstVersion);
      String firstDescKey = descriptionToKey(firstDescription);
      // For example, if the first version has "Q1 goals" in project A and the others have "q1
      // goals" in B and "Other" in C, removing the first key leaves only "other", giving "Q1 goals
      // (A), Other (C)". If every version shares the first key, the plain description is shown
      // without a project key.
      if (isNotBlank(firstDescKey)) {
        versionsByDescKey.remove(firstDescKey);
        return versionsByDescKey.isEmpty() ? AttributeValue.of(htmlEncode(firstDescription))
          : AttributeValue.of(htmlEncode(descWithProjectKey(firstVersion) + ", "
          + buildDescription(versionsByDescKey)));
      } else {
        return AttributeValue.of(htmlEncode(buildDescription(versionsByDescKey)));
      }
    }

    private String buildDescription(Map<String, SortedSet<Version>> versionsByDescKey) {
      // Each remaining group is shown once, by its lowest-id version, in the order the keys were
      // first seen.
      return versionsByDescKey.values().stream()
        .map(versions -> descWithProjectKey(versions.first()))
        .collect(joining(", "));
    }

    private String descWithProjectKey(@NotNull Version v) {
      String desc = JiraFunc.PROJECTCONSTANT_DESCRIPTION.apply(v);
      Project p = v.getProject();
      // A version without a project gives its description with no key suffix.
      return p == null ? desc : desc + " (" + JiraFunc.PROJECT_KEY.apply(p) + ")";
    }
  }

  private static class ProjectsLoader extends ItemClassAttributeLoader<VersionName, LongList> {
    private final ItemResolver myResolver;

    ProjectsLoader(ItemResolver resolver) {
      super(PROJECT_IDS, VersionName.class, new String[]{"com.almworks.jira.structure:type-version-name"});
      myResolver = resolver;
    }

    @NotNull
    @Override
    public Set<AttributeSpec<?>> getAttributeDependencies() {
      return Collections.singleton(ISSUE_IDS);
    }

    @Override
    protected AttributeValue<LongList> getValue(@NotNull VersionName item, ItemAttributeContext context) {
      // The issue ids come from IssuesAggregateLoader through the ISSUE_IDS dependency.
      LongList issueIds = context.getDependencyValue(ISSUE_IDS);
      if (issueIds == null || issueIds.isEmpty())
        return AttributeValue.undefined();

      WritableLongSet projectIds = new LongOpenHashSet();
      for (LongIterator ii : issueIds) {
        // Issues that do not resolve are skipped. The USER context dependency declared below marks
        // the result as depending on the current user.
        Issue issue = myResolver.resolveItem(CoreIdentities.issue(ii.value()), Issue.class);
        if (issue == null)
          continue;
        Long projectId = issue.getProjectId();
        if (projectId != null)
          projectIds.add(projectId);
      }
      return toSortedListValue(projectIds);
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      return AttributeCachingStrategy.MAY;
    }

    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      return EnumSet.of(AttributeContextDependency.USER);
    }
  }

  private static class IssuesAggregateLoader extends AbstractAggregateLoader<LongList> {
    IssuesAggregateLoader() {
      super(ISSUE_IDS);
    }

    public AttributeValue<LongList> loadValue(@NotNull List<AttributeValue<LongList>> childrenValues, @NotNull AggregateAttributeContext context) {
      StructureRow row = context.getRow();
      // Only rows with a version-name item, or rows with semantics value 2, get a value; every
      // other row is undefined.
      if (!(CoreIdentities.isVersionName(row.getItemId()) || row.getSemantics() == 2L))
        return AttributeValue.undefined();

      WritableLongSet issueIds = new LongOpenHashSet();
      // Child values are this same attribute for child rows, so ids from deeper levels build up
      // toward the top; undefined child values add nothing.
      for (AttributeValue<LongList> value : childrenValues)
        if (value.isDefined())
          issueIds.addAll(value.getDefinedValue());

      // also collect issues directly under this row
      for (StructureRow childRow : context.getChildren()) {
        ItemIdentity childItemId = childRow.getItemId();
        // Direct issue children count unless their row has semantics value 2; because a set is
        // used, an issue found both ways is counted once.
        if (CoreIdentities.isIssue(childItemId) && childRow.getSemantics() != 2L)
          issueIds.add(childItemId.getLongId());
      }

      return toSortedListValue(issueIds);
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      return AttributeCachingStrategy.MAY;
    }
  }
}
