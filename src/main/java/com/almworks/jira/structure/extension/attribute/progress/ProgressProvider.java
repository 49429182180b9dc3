/*
 * Builds loaders for the "progress" attribute according to the format requested. A
 * WeightedProgressPair spec gets a WeightedProgressLoader whose include-self mode comes from
 * basedOn and includeSelf. An IssueProgressData spec gets an IssueProgressDataLoader wired with
 * per-issue progress, override and weight functions chosen by basedOn, resolvedComplete and
 * weightBy. Any other format gets a ProgressLoader that reads the pair attribute with the same
 * parameters. Field ids are resolved through the FieldManager given to the constructor, and
 * unusable fields or weights raise StructureProviderException.
 */
package com.almworks.jira.structure.extension.attribute.progress;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.resolution.Resolution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProgressProvider implements AttributeLoaderProvider {
  public static final String PARAMETER_BASED_ON = "basedOn";
  public static final String PARAMETER_WEIGHT_BY = "weightBy";
  public static final String PARAMETER_WEIGHT_BY_FIELD = "weightByField";
  public static final String PARAMETER_INCLUDE_SELF = "includeSelf";
  public static final String PARAMETER_RESOLVED_COMPLETE = "resolvedComplete";
  public final static String PARAMETER_PERCENT_FIELD = "percentField";
  public final static String PARAMETER_STATUSES = "statuses";
  public final static String PARAMETER_PERCENTS = "percents";


  /**
   * Values of basedOn, matched with equals, so case matters and a null basedOn matches none of
   * them.
   */
  public static final String BASED_ON_TIMETRACKING = "timetracking";
  public static final String BASED_ON_RESOLUTION_ONLY = "resolution";
  public static final String BASED_ON_PERCENT_FIELD = "percentfield";
  public static final String BASED_ON_STATUS = "status";

  public static final String WEIGHT_BY_FIELD = "field";
  public static final String WEIGHT_BY_TIME = "time";
  public static final String WEIGHT_BY_EQUAL = "equal";

  /**
   * Progress is 0 for an issue with no resolution id and 1 once it is resolved; a null issue
   * counts as 0.
   */
  private static final Function<Issue, Double> ISSUE_RESOLUTION_PROGRESS_FUNC = issue -> {
    String resolution = issue == null ? null : issue.getResolutionId();
    return resolution == null ? 0. : 1.;
  };

  /**
   * Returns only 1 or null, so as an override it marks resolved issues complete and leaves
   * unresolved ones with no override.
   */
  private static final Function<Issue, Double> ISSUE_RESOLUTION_PROGRESS_OVERRIDE_FUNC = issue -> {
    Resolution resolution = issue == null ? null : issue.getResolution();
    return resolution == null ? null : 1.;
  };

  /**
   * Progress is spent / (spent + remaining), clamped to [0, 1]. For example, 3h spent and 1h
   * remaining gives 3 / 4 = 0.75.
   */
  private static final Function<Issue, Double> ISSUE_TIME_PROGRESS_FUNC = issue -> {
    Long spent = issue == null ? null : issue.getTimeSpent();
    Long remaining = issue == null ? null : issue.getEstimate();
    if (spent != null && remaining != null) {
      long total = spent + remaining;
      // Both values zero leaves nothing to measure, so the result is null instead of a 0/0 NaN.
      if (total == 0) {
        return null;
      } else {
        double progress = (double)spent / total;
        return Math.min(Math.max(progress, 0.), 1.);
      }
    }

    // When only one value is known, any spent time counts as done and any remaining time as not
    // started. Zero or missing values give null.
    if (spent != null && spent > 0) return 1.;
    if (remaining != null && remaining > 0) return 0.;
    return null;
  };

  public static final String PROGRESS = "progress";
  /**
   * One id, "progress", serves three formats; createAttributeLoader tells them apart by the format
   * of the spec.
   */
  public static final ValueFormat<WeightedProgressPair> WEIGHT_PROGRESS_FORMAT = new ValueFormat<>(PROGRESS, WeightedProgressPair.class);
  public static final ValueFormat<IssueProgressData> ISSUE_PROGRESS_DATA =
    new ValueFormat<>("issue-progress-data", IssueProgressData.class );

  /**
   * Resolves field ids for percent-field progress and for field weighting.
   */
  private final FieldManager myFieldManager;

  public ProgressProvider(FieldManager fieldManager) {
    myFieldManager = fieldManager;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context)
    throws StructureProviderException
  {
    // Only the "progress" id is handled; returning null lets other providers answer for other ids.
    if (!PROGRESS.equals(attributeSpec.getId())) return null;

    if (attributeSpec.is(WEIGHT_PROGRESS_FORMAT)) {
      return getAggregateLoader(WEIGHT_PROGRESS_FORMAT.cast(attributeSpec));
    }
    if (attributeSpec.is(ISSUE_PROGRESS_DATA)) {
      return getIssueDataLoader(ISSUE_PROGRESS_DATA.cast(attributeSpec));
    }
    // Any other format, such as a number, is served by ProgressLoader, which depends on the
    // WEIGHT_PROGRESS_FORMAT spec with the same params.
    return new ProgressLoader(attributeSpec.as(ValueFormat.NUMBER));
  }

  @Nullable
  private AttributeLoader<?> getAggregateLoader(AttributeSpec<WeightedProgressPair> spec) {
    SpecParams params = spec.getParams();
    final String basedOn = params.getString(PARAMETER_BASED_ON);
    boolean includeSelf = params.getBoolean(PARAMETER_INCLUDE_SELF);

    // Time tracking and status honour includeSelf, while resolution and percent field always use
    // INCLUDE_WEIGHT_ONLY_IF_EXISTS. The boolean argument is true only for time tracking.
    if (BASED_ON_TIMETRACKING.equals(basedOn)) {
      return new WeightedProgressLoader(includeSelf
        ? IncludeSelfMode.INCLUDE_SELF_IF_PROGRESS_EXISTS
        : IncludeSelfMode.IGNORE_SELF, true, spec);
    }
    if (BASED_ON_RESOLUTION_ONLY.equals(basedOn)) {
      return new WeightedProgressLoader(IncludeSelfMode.INCLUDE_WEIGHT_ONLY_IF_EXISTS, false, spec);
    }
    if (BASED_ON_PERCENT_FIELD.equals(basedOn)) {
      return new WeightedProgressLoader(IncludeSelfMode.INCLUDE_WEIGHT_ONLY_IF_EXISTS, false, spec);
    }
    if (BASED_ON_STATUS.equals(basedOn)) {
      return new WeightedProgressLoader(
        includeSelf ? IncludeSelfMode.INCLUDE_SELF_IF_PROGRESS_EXISTS : IncludeSelfMode.IGNORE_SELF,
        false, spec);
    }
    // A missing or unknown basedOn yields no loader.
    return null;
  }

  @Nullable
  private AttributeLoader<IssueProgressData> getIssueDataLoader(AttributeSpec<IssueProgressData> spec)
    throws StructureProviderException
  {
    SpecParams params = spec.getParams();
    final String basedOn = params.getString(PARAMETER_BASED_ON);
    final boolean resolvedComplete = params.getBoolean(PARAMETER_RESOLVED_COMPLETE);
    // weightBy is parsed up front even for time tracking, which ignores it and always weights by
    // total time.
    WeightBy weightBy = getWeightBy(params.getString(PARAMETER_WEIGHT_BY), params.getString(PARAMETER_WEIGHT_BY_FIELD));

    if (BASED_ON_TIMETRACKING.equals(basedOn)) {
      return getForTimeTracking(resolvedComplete, spec);
    }
    if (BASED_ON_RESOLUTION_ONLY.equals(basedOn)) {
      return getForResolutionOnly(weightBy, spec);
    }
    if (BASED_ON_PERCENT_FIELD.equals(basedOn)) {
      final String percentField = params.getString(PARAMETER_PERCENT_FIELD);
      // A percent field id is required here; without one, loader creation fails instead of
      // returning null.
      if (percentField == null) throw new StructureProviderException("empty percent field id");
      return getForPercentField(percentField, resolvedComplete, weightBy, spec);
    }
    if (BASED_ON_STATUS.equals(basedOn)) {
      return getForStatusHistogram(buildStatusMap(params), resolvedComplete, weightBy, spec);
    }
    return null;
  }

  @NotNull
  private Map<String, Integer> buildStatusMap(SpecParams params) {
    final Map<String, Integer> statusHistMap = new HashMap<>();
    List<String> statuses = params.getStringList(PARAMETER_STATUSES);
    List<Long> percents = params.getLongList(PARAMETER_PERCENTS);
    // Statuses and percents are paired by index, and entries beyond the shorter list are dropped.
    // A repeated status keeps its last percent. For example, statuses [A, B, C] with percents [0,
    // 50] map A to 0 and B to 50.
    for (int i = 0; i < Math.min(statuses.size(), percents.size()); ++i) {
      statusHistMap.put(statuses.get(i), percents.get(i).intValue());
    }
    return statusHistMap;
  }


  private Function<Issue, Double> createPercentFieldFunc(String percentFieldId) throws StructureProviderException {
    Field field = myFieldManager.getField(percentFieldId);
    if (JiraFieldUtils.isNumericCustomField(field)) {
      // The field holds a percentage: 0 + 0.01 * value, clamped to [0, 1], so 40 becomes 0.4 and
      // 150 becomes 1.0.
      return new ScaleAndClamp<>(new NumericCustomField((CustomField)field), 0., 0.01, 0., 1.);
    } else {
      // Any field that JiraFieldUtils does not accept as a numeric custom field is rejected here.
      throw new StructureProviderException("field " + percentFieldId + " not found or not supported");
    }
  }

  @Nullable
  private Function<Issue, ? extends Number> getWeightFunction(WeightBy weightBy)
    throws StructureProviderException
  {
    Function<Issue, ? extends Number> weightFunction;
    // Field is detected with instanceof because WeightBy.field builds a new object on each call,
    // while time and allEqual are singletons compared by identity.
    if (weightBy instanceof WeightBy.Field) {
      WeightBy.Field weightByField = (WeightBy.Field)weightBy;
      Field field = myFieldManager.getField(weightByField.getFieldId());
      if (JiraFieldUtils.isNumericCustomField(field)) {
        weightFunction = new NumericCustomField((CustomField)field);
      } else {
        throw new StructureProviderException("field " + weightByField.getFieldId() + " not found or not supported");
      }
    } else if (weightBy == WeightBy.time) {
      weightFunction = JiraFunc.ISSUE_TOTAL_TIME;
    } else
    if (weightBy == WeightBy.allEqual) {
      // Equal weighting has no function, so IssueProgressDataLoader stores a null weight for every
      // issue.
      weightFunction = null;
    } else {
      throw new StructureProviderException("can't parse progress weight " + weightBy);
    }
    return weightFunction;
  }

  @NotNull
  private WeightBy getWeightBy(String weightBy, String weightByFieldId) {
    // Anything other than "time" or "field", including a null parameter, falls back to equal
    // weights.
    if (WEIGHT_BY_EQUAL.equals(weightBy)) {
      return WeightBy.allEqual;
    } else if (WEIGHT_BY_TIME.equals(weightBy)) {
      return WeightBy.time;
    } else if (WEIGHT_BY_FIELD.equals(weightBy)) {
      return WeightBy.field(weightByFieldId);
    } else {
      return WeightBy.allEqual;
    }
  }

  @NotNull
  private AttributeLoader<IssueProgressData> getForStatusHistogram(@NotNull Map<String, Integer> statusHistMap,
    boolean resolvedComplete, @NotNull WeightBy weightBy, AttributeSpec<IssueProgressData> attributeSpec)
    throws StructureProviderException
  {
    // With resolvedComplete, a resolved issue gets override 1; otherwise the status map alone
    // decides.
    final Function<? super Issue, ? extends Number> issueOverrideProgressFunc =
      resolvedComplete ? ISSUE_RESOLUTION_PROGRESS_OVERRIDE_FUNC : null;
    Function<Issue, ? extends Number> weightFunction = getWeightFunction(weightBy);

    return new IssueProgressDataLoader(new StatusMapProgressFunction(statusHistMap),
      issueOverrideProgressFunc, weightFunction, attributeSpec);
  }

  @NotNull
  private AttributeLoader<IssueProgressData> getForPercentField(@NotNull String percentFieldId,
    boolean resolvedComplete, @NotNull WeightBy weightBy, AttributeSpec<IssueProgressData> attributeSpec)
    throws StructureProviderException
  {
    Function<Issue, Double> percentFieldFunc = createPercentFieldFunc(percentFieldId);
    // The percent field serves as its own override. With resolvedComplete the resolution is
    // checked first, so a resolved issue with the field at 30 gets progress 0.3 but override 1.0,
    // while an unresolved one gets override 0.3.
    Function<Issue, Double> overrideFunc = resolvedComplete ? or(ISSUE_RESOLUTION_PROGRESS_OVERRIDE_FUNC, percentFieldFunc) : percentFieldFunc;
    Function<Issue, ? extends Number> weightFunction = getWeightFunction(weightBy);

    return new IssueProgressDataLoader(percentFieldFunc, overrideFunc, weightFunction, attributeSpec);
  }

  @NotNull
  private AttributeLoader<IssueProgressData> getForResolutionOnly(@NotNull WeightBy weightBy,
    AttributeSpec<IssueProgressData> attributeSpec) throws StructureProviderException {
    Function<Issue, ? extends Number> weightFunction = getWeightFunction(weightBy);
    // Resolution-only progress is always 0 or 1, and resolved issues get override 1 whatever
    // resolvedComplete says.
    return new IssueProgressDataLoader(ISSUE_RESOLUTION_PROGRESS_FUNC,
      ISSUE_RESOLUTION_PROGRESS_OVERRIDE_FUNC,
      weightFunction, attributeSpec);
  }

  @NotNull
  private AttributeLoader<IssueProgressData> getForTimeTracking(boolean resolvedComplete,
    AttributeSpec<IssueProgressData> attributeSpec) {
    // The weight here is always total time, whatever weightBy says.
    return new IssueProgressDataLoader(ISSUE_TIME_PROGRESS_FUNC,
      resolvedComplete ? ISSUE_RESOLUTION_PROGRESS_OVERRIDE_FUNC : null,
      JiraFunc.ISSUE_TOTAL_TIME, attributeSpec );
  }

  // first non-null result of f1, then f2
  private static <I, O> Function<I, O> or(Function<I, O> f1, Function<I, O> f2) {
    // f2 runs only when f1 returns null, so f1 always takes precedence.
    return p -> {
      O r = f1.apply(p);
      if (r == null) {
        r = f2.apply(p);
      }
      return r;
    };
  }
}
