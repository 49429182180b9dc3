/*
 * Turns arbitrary Jira field values into display text and, while doing so, records the item
 * identities those values refer to. getTextValue wraps getText. It returns an undefined
 * AttributeValue for null input or null text, and registers any collected identities with the
 * loader context as one trail. getText handles strings, collections and arrays (recursively,
 * joined by commas), then custom field types that have a registered converter. Otherwise it asks
 * two first-match converter tables, one for text and one for item identities, and falls back to
 * toString. Each table caches the converter it chose for a class after the first lookup.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext;
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.structure.commons.portfolio.PortfolioIntegration;
import com.almworks.structure.commons.treecustomfield.TreeCustomFieldIntegration;
import com.almworks.structure.commons.util.COWMap;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.rest.json.beans.ComponentJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.CustomFieldOptionJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.GroupJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueRefJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.ProjectJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.UserJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.VersionJsonBean;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectConstant;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Named;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueTextConverter {
  private static final Logger logger = LoggerFactory.getLogger(ValueTextConverter.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  // converters are tried in order, the first matching class wins
  private final Converters<String> myTextConverters = new Converters<String>()
    .add(ProjectConstant.class, ProjectConstant::getName)
    .add(Named.class, Named::getName)
    .add(ApplicationUser.class, ApplicationUser::getKey)
    .add(Label.class, Label::getLabel)
    .add(CustomFieldOptionJsonBean.class, this::getCustomFieldOptionText)
    .add(UserJsonBean.class, UserJsonBean::getKey)
    .add(GroupJsonBean.class, GroupJsonBean::getName)
    .add(ProjectJsonBean.class, ProjectJsonBean::getName)
    .add(VersionJsonBean.class, VersionJsonBean::getName)
    .add(ComponentJsonBean.class, ComponentJsonBean::getName)
    .add(IssueRefJsonBean.class, IssueRefJsonBean::key)
    .makeImmutable();

  /**
   * Maps values to the identities that go into the trail. JSON beans carry ids as strings, so a
   * bean whose id is not a decimal long makes Long.parseLong throw NumberFormatException, which
   * Converters.convert catches as an IllegalArgumentException and turns into no identity. Classes
   * listed in both tables, such as Label or UserJsonBean, give both a text and an identity.
   */
  private final Converters<ItemIdentity> myItemConverters = new Converters<ItemIdentity>()
    .add(Version.class, CoreIdentities::version)
    .add(ProjectComponent.class, CoreIdentities::component)
    .add(Project.class, CoreIdentities::project)
    .add(ApplicationUser.class, CoreIdentities::user)
    .add(Priority.class, CoreIdentities::priority)
    .add(Status.class, CoreIdentities::status)
    .add(Resolution.class, CoreIdentities::resolution)
    .add(Issue.class, CoreIdentities::issue)
    .add(Label.class, CoreIdentities::label)
    .add(Option.class, CoreIdentities::option)
    .add(Group.class, CoreIdentities::group)
    .add(CustomFieldOptionJsonBean.class, bean -> CoreIdentities.option(Long.parseLong(bean.getId())))
    .add(UserJsonBean.class, bean -> CoreIdentities.user(bean.getKey()))
    .add(GroupJsonBean.class, bean -> CoreIdentities.group(bean.getName()))
    .add(ProjectJsonBean.class, bean -> CoreIdentities.project(Long.parseLong(bean.getId())))
    .add(VersionJsonBean.class, bean -> CoreIdentities.version(Long.parseLong(bean.getId())))
    .add(ComponentJsonBean.class, bean -> CoreIdentities.component(Long.parseLong(bean.getId())))
    .add(IssueRefJsonBean.class, bean -> CoreIdentities.issue(Long.parseLong(bean.id())))
    .makeImmutable();

  /**
   * Keyed by custom field type key; a match here bypasses both converter tables, so such values
   * add nothing to the trail.
   */
  private final Map<String, Function<Object, String>> myCustomFieldsConverters;

  public ValueTextConverter(TreeCustomFieldIntegration treeCustomFieldIntegration) {
    // ImmutableMap.of throws on duplicate keys, so each field type key may appear only once.
    myCustomFieldsConverters = ImmutableMap.of(
        "com.atlassian.teams:rm-teams-custom-field-team", (Function<Object, String>) v -> {
          PortfolioIntegration.Team team = PortfolioIntegration.Team.fromPortfolioTeam(v);
          // A null team makes the text null, which getTextValue reports as undefined and a
          // collection join drops.
          return team != null ? team.getTitle() : null;
        },
        "ru.slie.jira.tree-customfield:tree-single-customfield", (Function<Object, String>) (v) -> treeCustomFieldIntegration.getName(v),
        "ru.slie.jira.tree-customfield:tree-multi-customfield", (Function<Object, String>) (v) -> treeCustomFieldIntegration.getName(v));
  }

  @NotNull
  public AttributeValue<String> getTextValue(@Nullable Object value, AttributeLoaderContext context) {
    // Without a field type, no custom field converter can apply.
    return getTextValue(null, value, context);
  }

  @NotNull
  public AttributeValue<String> getTextValue(final @Nullable CustomFieldType<?, ?> customFieldType, @Nullable Object value, AttributeLoaderContext context) {
    // A null value is undefined and leaves the context untouched.
    if (value == null)
      return AttributeValue.undefined();
    // A fresh identity set per call; getText fills it while converting, including once for each
    // element of a collection.
    ItemIdentitySet items = new ItemIdentitySet();
    String text = getText(customFieldType, value, items);
    // An empty collection gives an empty string rather than null, so it becomes a defined empty
    // value.
    AttributeValue<String> result = text == null ? AttributeValue.<String>undefined() : AttributeValue.of(text);
    // Only a value that referenced at least one item adds a trail, and all of its items go in
    // together as a single trail.
    if (!items.isEmpty()) {
      TrailItemSet trail = TrailItemSet.of(items.toArray(new ItemIdentity[0]));
      context.addTrail(trail);
    }
    return result;
  }

  @Nullable
  public String getText(Object value, ItemIdentitySet trail) {
    return getText(null, value, trail);
  }

  @Nullable
  public String getText(final @Nullable CustomFieldType<?, ?> customFieldType, Object value, ItemIdentitySet trail) {
    // A null element inside a collection also ends here and is then dropped by the isNotEmpty
    // filter.
    if (value == null)
      return null;

    // Strings skip both tables, so they never add an identity to the trail.
    if (value instanceof String)
      // performance
      return (String) value;
    // Nested collections recurse: [["a","b"],"c"] gives "a, b" for the inner list and then "a, b,
    // c".
    if (value instanceof Collection<?>) {
      // produces a text for collection, element type agnostic
      return getTextFromCollection(customFieldType, (Collection<?>) value, trail);
    }
    if (value instanceof Object[])
      return getTextFromCollection(customFieldType, Arrays.asList((Object[]) value), trail);

    // The field type is passed down to every collection element, so a multi-value field converts
    // each element through the same mapping.
    if (customFieldType != null) {
      String fieldTypeKey = customFieldType.getKey();
      if (myCustomFieldsConverters.containsKey(fieldTypeKey)) {
        return myCustomFieldsConverters.get(fieldTypeKey).apply(value);
      }
    }

    // The two tables are consulted independently; an identity is recorded even when no text
    // converter matches and toString supplies the text.
    String textValue = myTextConverters.convert(value);
    ItemIdentity item = myItemConverters.convert(value);
    // A null trail means the caller only wants the text.
    if (item != null && trail != null)
      trail.add(item);
    return textValue != null ? textValue : value.toString();
  }

  private String getTextFromCollection(CustomFieldType<?, ?> customFieldType, Collection<?> value, ItemIdentitySet trail) {
    // Example: ["a", "", null, "b"] gives "a, b"; empty or null pieces are filtered out, so no
    // stray separators appear.
    return value.stream()
      .map(v -> getText(customFieldType, v, trail))
      .filter(StringUtils::isNotEmpty)
      .collect(Collectors.joining(", "));
  }

  private String getCustomFieldOptionText(CustomFieldOptionJsonBean bean) {
    return OptionsUtil.buildCascadingText(bean);
  }

  /**
   * First-match lookup from a value's runtime class to a function, filled with add and then sealed
   * with makeImmutable before use.
   */
  private static class Converters<R> {
    private List<Pair<Class<?>, Function<?, R>>> myList = new ArrayList<Pair<Class<?>, Function<?, R>>>();
    /**
     * Remembers the converter chosen for each concrete class name, including the null-returning
     * fallback, so findConverter's linear scan runs only for the first value of each class.
     */
    private final COWMap<String, Function<?, R>> myKeyCache = new COWMap<String, Function<?, R>>();

    public <T> Converters<R> add(Class<T> valueClass, Function<T, R> converter) {
      myList.add(Pair.<Class<?>, Function<?, R>>of(valueClass, converter));
      return this;
    }

    @SuppressWarnings("unchecked")
    public Converters<R> makeImmutable() {
      // Any later add call now throws UnsupportedOperationException from the unmodifiable list.
      myList = Collections.unmodifiableList(myList);
      return this;
    }

    public R convert(Object v) {
      if (v == null)
        return null;
      String className = v.getClass().getName();
      Function<Object, R> converter = (Function<Object, R>)myKeyCache.get(className);
      if (converter == null) {
        converter = findConverter(v);
        myKeyCache.put(className, converter);
      }
      // A converter failure is logged through considerateLogger with the class name as its first
      // argument, and the value is treated as unconvertible rather than propagating the exception.
      try {
        return converter.apply(v);
      } catch (IllegalArgumentException | ClassCastException e) {
        considerateLogger.warn(className, ": problem converting value [" + v + "]", e);
        return null;
      }
    }

    @NotNull
    private Function<Object, R> findConverter(Object v) {
      // List order decides ties: a value that is an instance of several registered types gets the
      // converter added first, so entries for narrower types must come before broader ones.
      for (Pair<Class<?>, Function<?, R>> pair : myList) {
        if (pair.getLeft().isInstance(v)) {
          //noinspection unchecked,RedundantCast
          return (Function<Object, R>)(Function<?, R>)pair.getRight();
        }
      }
      // No match yields a function that returns null, so getText falls back to toString for text
      // and records no identity.
      return x -> null;
    }
  }
}
