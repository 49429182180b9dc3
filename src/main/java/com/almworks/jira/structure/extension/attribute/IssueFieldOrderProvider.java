/*
 * Builds loaders in the ORDER value format, which give each issue a comparable key for sorting by
 * a system field. FIELD_ACCESSORS maps each supported field id to a function from Issue to a
 * Comparable, and createAttributeLoader looks the spec's field id up there. Fields with several
 * values are turned into ComparableTuples by stringsTuple and longsTuple. Field ids absent from
 * the map yield no loader.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.structure.commons.util.AttributeUtil;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueKey;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueFieldOrderProvider implements AttributeLoaderProvider {
  /**
   * Splits the key into project key and number so numbers compare numerically: ABC-9 gives (ABC,
   * 9) and ABC-10 gives (ABC, 10), so 9 sorts before 10, whereas plain strings would place
   * "ABC-10" first.
   */
  private static final La<Issue, ComparableTuple> ISSUE_KEY_TUPLE = new La<Issue, ComparableTuple>() {
    public ComparableTuple la(Issue issue) {
      if (issue == null)
        return ComparableTuple.NIL;
      try {
        IssueKey key = IssueKey.from(issue.getKey());
        return ComparableTuple.of(key.getProjectKey(), key.getIssueNumber());
      } catch (IllegalArgumentException e) {
        return ComparableTuple.NIL;
      }
    }
  };

  /**
   * Guava's ImmutableMap builder rejects duplicate keys at build time, so each field id can appear
   * only once here.
   */
  public static final Map<String, La<Issue, ? extends Comparable>> FIELD_ACCESSORS =
    new ImmutableMap.Builder<String, La<Issue, ? extends Comparable>>()
      .put("issuekey", ISSUE_KEY_TUPLE)
      .put("votes", JiraFunc.ISSUE_VOTES)
      .put("watches", JiraFunc.ISSUE_WATCHES)
      .put("issuetype", JiraFunc.ISSUE_ISSUETYPE.supply(JiraFunc.ISSUECONSTANT_NAME_LOCAL))
      .put("status", JiraFunc.ISSUE_STATUS.supply(JiraFunc.ISSUECONSTANT_SEQUENCE))
      .put("resolution", La.notNull(JiraFunc.ISSUE_RESOLUTION.supply(JiraFunc.ISSUECONSTANT_SEQUENCE), Long.MIN_VALUE))
      .put("priority", JiraFunc.ISSUE_PRIORITY.supply(JiraFunc.NEGATED_ISSUECONSTANT_SEQUENCE))
      .put("description", JiraFunc.ISSUE_DESCRIPTION)
      .put("environment", JiraFunc.ISSUE_ENVIRONMENT)
      .put("duedate", JiraFunc.ISSUE_DUE_DATE)
      .put("resolutiondate", JiraFunc.ISSUE_RESOLUTION_DATE)
      .put("created", JiraFunc.ISSUE_CREATED)
      .put("updated", JiraFunc.ISSUE_UPDATED)
      .put("timespent", JiraFunc.ISSUE_TIME_SPENT)
      .put("timeoriginalestimate", JiraFunc.ISSUE_ORIGINAL_ESTIMATE)
      .put("timeestimate", JiraFunc.ISSUE_REMAINING_ESTIMATE)
      .put("workratio", JiraFunc.ISSUE_WORK_RATIO)
      .put("assignee", JiraFunc.USER_NAME.apply(JiraFunc.ISSUE_ASSIGNEE))
      .put("creator", JiraFunc.USER_NAME.apply(JiraFunc.ISSUE_CREATOR))
      .put("reporter", JiraFunc.USER_NAME.apply(JiraFunc.ISSUE_REPORTER))
      .put("project", JiraFunc.PROJECT_NAME.apply(JiraFunc.ISSUE_PROJECT))
      .put("components", stringsTuple(JiraFunc.PROJECTCONSTANT_NAME, JiraFunc.ISSUE_COMPONENTS))
      .put("labels", stringsTuple(JiraFunc.LABEL_LABEL, JiraFunc.ISSUE_LABELS))
      .put("fixVersions", longsTuple(JiraFunc.VERSION_SEQUENCE, JiraFunc.ISSUE_FIX_VERSIONS))
      .put("versions", longsTuple(JiraFunc.VERSION_SEQUENCE, JiraFunc.ISSUE_AFFECTED_VERSIONS))
      .build();

  /**
   * Maps each element of the issue's collection to a String and wraps the resulting array in a
   * tuple; a null issue gives null, unlike ISSUE_KEY_TUPLE, which gives NIL.
   */
  private static <T> La<Issue, ComparableTuple> stringsTuple(
    final La<T, String> elementAccessor, final La<Issue, ? extends Collection<? extends T>> collectionAccessor)
  {
    return new La<Issue, ComparableTuple>() {
      public ComparableTuple la(Issue argument) {
        return argument == null ? null : ComparableTuple
          .of(elementAccessor.array(collectionAccessor.la(argument)));
      }
    };
  }

  /**
   * Same as stringsTuple but with Long elements.
   */
  private static <T> La<Issue, ComparableTuple> longsTuple(
    final La<T, Long> elementAccessor, final La<Issue, ? extends Collection<T>> collectionAccessor)
  {
    return new La<Issue, ComparableTuple>() {
      public ComparableTuple la(Issue argument) {
        return argument == null ? null : ComparableTuple
          .of(elementAccessor.array(collectionAccessor.la(argument)));
      }
    };
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec,
    @NotNull AttributeProviderContext context) throws StructureProviderException
  {
    String fieldId = AttributeUtil.convertAttributeSpecToIssueFieldId(attributeSpec);
    // La values are used directly as Functions here, so any La in the map can serve as the
    // loader's value function.
    Function<Issue, ? extends Comparable> fieldAccessor = FIELD_ACCESSORS.get(fieldId);
    if (fieldAccessor == null)
      return null;
    // Only issuetype gets a context dependency; every other field passes null, since its value
    // does not vary by user locale.
    return AttributeLoaders.issueLoader(attributeSpec.as(ValueFormat.ORDER))
      .valueFunction(fieldAccessor)
      .contextDependency("issuetype".equals(fieldId) ? AttributeContextDependency.USER_LOCALE : null).build();
  }
}
