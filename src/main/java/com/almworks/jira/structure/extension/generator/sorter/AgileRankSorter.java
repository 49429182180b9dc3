/*
 * Sorts issue rows by an agile rank custom field and turns manual moves into rank changes. During
 * generation the applicability checker collects the visible issues within the configured level
 * range of the preview forest and stores them in the context under "issues". getCompareFunction
 * takes that set and clears the key, or collects the set itself, then reads rank strings for those
 * issues from the Lucene index under StructureAuth.sudo. It compares the ranks with rows lacking a
 * rank placed last. The action handler checks a drop position against sub-task rules and records a
 * ChangeRankEffect with an inverse. Methods that use the rank service look it up on each call and
 * return null or an empty list, or throw, when it is absent.
 */
package com.almworks.jira.structure.extension.generator.sorter;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.GeneratorPreset;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.ChangeRankEffect;
import com.almworks.jira.structure.row.RowUtil;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.RankAPIAccessor;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.comparators.NullComparator;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgileRankSorter extends AbstractGenerator.Sorter {
  private final Logger logger = LoggerFactory.getLogger(AgileRankSorter.class);
  /**
   * Context key through which the applicability checker hands the collected issue set to
   * getCompareFunction within one generation.
   */
  private static final String ISSUES_KEY = "issues";

  // null last, ascending non-null order
  private static final Comparator<String> RANK_ORDER = new NullComparator();

  private final StructurePluginHelper myHelper;
  private final CustomFieldManager myFieldManager;
  private final GreenHopperIntegration myIntegration;
  private final ItemResolver myItemResolver;
  private final StructureLuceneHelper myLuceneHelper;
  private final ConstantsManager myConstantsManager;

  public AgileRankSorter(StructurePluginHelper helper,
    CustomFieldManager manager, GreenHopperIntegration integration, ItemResolver itemResolver,
    StructureLuceneHelper luceneHelper, ConstantsManager constantsManager)
  {
    myHelper = helper;
    myFieldManager = manager;
    myIntegration = integration;
    myItemResolver = itemResolver;
    myLuceneHelper = luceneHelper;
    myConstantsManager = constantsManager;
  }

  public boolean isAvailable() {
    return RankAPIAccessor.getRankService() != null;
  }

  @Nullable
  public StructureGenerator.ApplicabilityChecker getApplicabilityChecker(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.Context context) {
    // collect issues when we're called during generation
    if (context instanceof StructureGenerator.GenerationContext) {
      StructureGenerator.GenerationContext genContext = ((StructureGenerator.GenerationContext) context);
      LongSet issues = getIssuesSeen(genContext, parameters);
      genContext.putObject(ISSUES_KEY, issues);
      // Only issue rows whose id was collected are applicable. Issues outside the level range, and
      // non-issue rows, are excluded.
      return row -> {
        ItemIdentity itemId = row.getItemId();
        return CoreIdentities.isIssue(itemId) && issues.contains(itemId.getLongId());
      };
    } else {
      // Without a generation context there is no preview forest, so any visible issue row counts
      // as applicable.
      return RowUtil::isVisibleIssue;
    }
  }

  @Nullable
  public StructureGenerator.Sorter.CompareFunction getCompareFunction(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context) {
    final RankService rankService = RankAPIAccessor.getRankService();
    if (rankService == null) {
      return null;
    }

    final Long fieldId = StructureUtil.getSingleParameterLong(parameters, "fieldId");
    // A missing field id, or one the rank service does not recognise as a rank field, means there
    // is no comparison.
    if (fieldId == null || !rankService.isRankField(fieldId)) {
      return null;
    }

    LongSet issues = (LongSet) context.getObject(ISSUES_KEY);
    // This happens when getCompareFunction runs without the checker having stored a set earlier in
    // the same generation.
    if (issues == null) {
      // issues were not collected by the applicability checker
      issues = getIssuesSeen(context, parameters);
    } else {
      // the collected issues are not needed in the context anymore
      context.putObject(ISSUES_KEY, null);
    }

    // With no issues in range there is nothing to sort.
    if (issues.isEmpty()) {
      return null;
    }

    // Registers a change filter built from the same issue set whose ranks are read below.
    context.addItemChangeFilter(BasicItemChangeFilter.forIssues(issues));

    // Effectively final copy so the anonymous callable can capture it.
    final LongSet issues0 = issues;
    // Pre-sized for one rank per collected issue, although issues without a value get no entry.
    final LongObjHppcOpenHashMap<String> ranks = LongObjHppcOpenHashMap.createForAdd(issues.size());
    try {
      StructureAuth.sudo(new CallableE<Void, SearchException>() {
        @Override
        public Void call() throws SearchException {
          // The index field name is "customfield_" plus the id, so id 10010 reads
          // "customfield_10010". Empty or null values are skipped, so those issues look up null
          // and sort after all ranked ones.
          myLuceneHelper.readIssueField(issues0, null, "customfield_" + fieldId,
            new StructureLuceneHelper.IssueIndexSingleFieldConsumer() {
              @Override
              public void consume(long issueId, String value) {
                if (StringUtils.isNotEmpty(value)) {
                  ranks.put(issueId, value);
                }
              }
            });
          return null;
        }
      });
    } catch (SearchException e) {
      // A search failure is logged and yields no comparison function rather than failing
      // generation.
      logger.warn("search error", e);
      return null;
    }

    return new StructureGenerator.Sorter.CompareFunction() {
      @Override
      public int compare(@NotNull StructureRow row1, @NotNull StructureRow row2) {
        return RANK_ORDER.compare(rank(row1), rank(row2));
      }

      // Assumes only issue rows reach the comparator, which the applicability checker enforces.
      // Issues absent from the map return null.
      private String rank(@NotNull StructureRow row) {
        assert CoreIdentities.isIssue(row.getItemId()) : row;
        return ranks.get(row.getItemId().getLongId());
      }
    };
  }

  @NotNull
  private LongSet getIssuesSeen(StructureGenerator.GenerationContext context, Map<String, Object> parameters) {
    // Levels default to from 1 to Integer.MAX_VALUE, the whole forest. With from=2 and to=3, only
    // rows at depth 1 and 2 are collected.
    int levelFrom = StructureUtil.nn(StructureUtil.getSingleParameterInteger(parameters, "from"), 1);
    int levelTo = StructureUtil.nn(StructureUtil.getSingleParameterInteger(parameters, "to"), Integer.MAX_VALUE);

    ItemForest itemForest = context.previewForest();
    Forest forest = itemForest.getForest();

    LongArray buffer = new LongArray(forest.size());
    for (int i = 0, n = forest.size(); i < n; i++) {
      int level = forest.getDepth(i) + 1; // levels are 1-based
      if (level < levelFrom || level > levelTo)
        continue;
      final StructureRow row = itemForest.getRow(forest.getRow(i));
      if (RowUtil.isVisibleIssue(row)) {
        buffer.add(row.getItemId().getLongId());
      }
    }
    // The set collapses duplicates when one issue appears in several rows.
    return LongOpenHashSet.createFrom(buffer);
  }

  @Nullable
  @Override
  public ActionHandler.SorterActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
    final Long fieldId = StructureUtil.getSingleParameterLong(parameters, "fieldId");
    // from is null when the row had no previous position, so no old neighbours are known and no
    // inverse effect can be built.
    return (row, from, to, context) -> {
      Issue issue = row.getItem(Issue.class);
      Issue after = to.getAfter().getItem(Issue.class);
      Issue before = to.getBefore().getItem(Issue.class);

      // Moves of non-issue rows, or drops where neither new neighbour is an issue, leave ranks
      // untouched.
      if (issue == null || (after == null && before == null))
        return; // not issues - ignore

      Issue oldAfter = from == null ? null : from.getAfter().getItem(Issue.class);
      Issue oldBefore = from == null ? null : from.getBefore().getItem(Issue.class);

      // Only one neighbour is checked: the after issue when present, otherwise the before issue.
      // If it matches the old one, the relative rank is unchanged.
      if (after != null) {
        if (oldAfter != null && Objects.equals(after.getId(), oldAfter.getId())) {
          return; // not changed
        }
      } else { // before != null
        if (oldBefore != null && Objects.equals(before.getId(), oldBefore.getId())) {
          return; // not changed
        }
      }

      // Sub-task drops are blocked unless an adjacent sub-task shares the parent.
      if (issue.isSubTask()) {
        // a sub-task may only be placed next to a sub-task of the same parent
        boolean isSameParent =
          (before != null && before.isSubTask() && Objects.equals(issue.getParentId(), before.getParentId())) ||
          (after != null && after.isSubTask() && Objects.equals(issue.getParentId(), after.getParentId()));
        if (!isSameParent) {
          context.block(StructureUtil.getTextInCurrentUserLocale("s.gen.sort.rank.error.different-parent"));
        }
      } else {
        // Rules for a top-level issue apply only when both neighbours are issues.
        if (before != null && after != null) {
          // Both neighbours are sub-tasks of the same parent.
          boolean sibling = before.isSubTask() && after.isSubTask() && Objects.equals(before.getParentId(), after.getParentId());
          if (sibling) {
            // trying to reorder task between two sub-tasks
            context.block(StructureUtil.getTextInCurrentUserLocale("s.gen.sort.rank.error.task-between-sub-tasks"));
          } else if (before.isSubTask() && Objects.equals(before.getParentId(), after.getId())) {
            // trying to move task between parent (after) and its subtask (before)
            context.block(StructureUtil.getTextInCurrentUserLocale("s.gen.sort.rank.error.task-between-parent-and-its-sub-task"));
          }
        }
      }

      // The effect ranks the issue against its new neighbours. The inverse re-ranks it against its
      // old ones and stays null when neither old neighbour is an issue.
      ChangeRankEffect effect = new ChangeRankEffect(myIntegration, myItemResolver, issue, after, before, fieldId);
      ChangeRankEffect inverse = null;
      if (oldAfter != null || oldBefore != null) {
        inverse = new ChangeRankEffect(myIntegration, myItemResolver, issue, oldAfter, oldBefore, fieldId);
      }
      context.effect(effect, inverse);
    };
  }

  public Collection<CustomField> getRankFields() {
    RankService rankService = RankAPIAccessor.getRankService();
    // Returns an empty list rather than null when the rank service is missing.
    return rankService != null ? rankService.getRankFields() : Collections.emptyList();
  }

  @Nullable
  public List<GeneratorPreset> getPresets() {
    RankService rankService = RankAPIAccessor.getRankService();
    if (rankService == null) {
      return null;
    }

    Collection<CustomField> fields = rankService.getRankFields();
    if (fields == null || fields.isEmpty()) {
      return null;
    }

    List<GeneratorPreset> presets = new ArrayList<>();
    for (CustomField field : fields) {
      presets.add(new GeneratorPreset(field.getFieldName(), mapOf(
        "fieldId", field.getIdAsLong()
      )));
    }
    return presets;
  }

  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    // Only confirms the rank service exists, throwing GeneratorUnavailableException otherwise; no
    // defaults are added.
    getRankServiceOrThrow();
  }

  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    getRankServiceOrThrow();

    form.put("fieldId", StructureUtil.getSingleParameterLong(parameters, "fieldId"));
  }

  @NotNull
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) throws GeneratorUnavailableException {
    // getRankServiceOrThrow returns Object, so the result is cast back to RankService here.
    RankService rankService = (RankService) getRankServiceOrThrow();

    final Long fieldId = StructureUtil.getSingleParameterLong(form, "fieldId");
    // A missing selection and an unknown field each record an error against "fieldId" and return
    // an empty map.
    if (fieldId == null) {
      errors.addError("fieldId", myHelper.getI18n().getText("s.gen.sort.rank.error.no-field-selected"));
      return Collections.emptyMap();
    }
    if (!rankService.isRankField(fieldId)) {
      errors.addError("fieldId", myHelper.getI18n().getText("s.gen.sort.rank.error.no-field", fieldId));
      return Collections.emptyMap();
    }

    return mapOf(
      "fieldId", fieldId
    );
  }

  public void addParametersForSummary(@NotNull Map<String, Object> params, @NotNull Map<String, Object> summaryParameters) {
    Long fieldId = StructureUtil.getSingleParameterLong(params, "fieldId");
    // fieldName is null when no id is set or the custom field no longer exists.
    CustomField field = fieldId == null ? null : myFieldManager.getCustomFieldObject(fieldId);
    String fieldName = field == null ? null : field.getName();
    summaryParameters.put("fieldName", fieldName);
  }

  @NotNull
  private Object getRankServiceOrThrow() throws GeneratorUnavailableException {
    RankService rankService = RankAPIAccessor.getRankService();
    if (rankService == null) {
      throw new GeneratorUnavailableException("rank service is not found",
        myHelper.getI18n().getText("s.gen.sort.rank.error.no-service"));
    }
    return rankService;
  }
}
