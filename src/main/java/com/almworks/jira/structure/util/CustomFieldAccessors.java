/*
 * Builds La functions that read a custom field's value from an issue, with one factory per field
 * type. Some factories add a step that narrows the value to a first element, an id or a key. Each
 * factory ends in getValueFromIssue or cascadeOptionAccessor; these capture the field and its type
 * in a lambda and call the type's getValueFromIssue only when the function is applied. Overloads
 * taking only the field cast the field's own type, so a field of another type fails with
 * ClassCastException when the accessor is built. Overloads taking both arguments are checked
 * against each other only when assertions are enabled.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractSingleFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomFieldAccessors {
  /**
   * One untyped function serves every FIRST_* constant because it only takes the first element the
   * iterator yields. Null or empty input gives null, and for a set the chosen element depends on
   * the set's iteration order.
   */
  private static final La FIRST = La.adapt((Collection<?> coll) -> coll != null && !coll.isEmpty() ? coll.iterator().next() : null);

  public static final La<Collection<Option>, Option> FIRST_OPTION = first();
  public static final La<Collection<Label>, Label> FIRST_LABEL = first();
  public static final La<Collection<Version>, Version> FIRST_VERSION = first();
  public static final La<Collection<ApplicationUser>, ApplicationUser> FIRST_USER = first();
  public static final La<Collection<Group>, Group> FIRST_GROUP = first();
  public static final La<Collection<ProjectComponent>, ProjectComponent> FIRST_COMPONENT = first();

  // the child option if one is selected, otherwise the parent option
  public static final La<Map<String, Option>, Option> LAST_CASCADE_OPTION =
    La.adapt(map -> {
      if(map == null) {
        return null;
      }
      // Example: a map holding parent A and entry "1" = B yields B, a map holding only A yields A,
      // and an empty map yields null.
      Option option = map.get("1");
      if (option == null) {
        option = map.get(CascadingSelectCFType.PARENT_KEY);
      }
      return option;
    });

  /**
   * Returns true instead of void so it can sit inside an assert statement, which means it runs
   * only when assertions are enabled. It throws IllegalArgumentException when the field's type is
   * not equal to the given one.
   */
  private static boolean check(CustomField customField, CustomFieldType customFieldType) {
    if(!customField.getCustomFieldType().equals(customFieldType)) {
      throw new IllegalArgumentException(String.format(
        "customField(%s) and customFieldType(%s) should be coherent", customField, customFieldType));
    }
    return true;
  }

  public static La<Issue, Project> projectAccessor(CustomField customField, ProjectCFType cfType) {
    return getValueFromIssue(customField, cfType);
  }

  public static La<Issue, Project> projectAccessor(CustomField customField) {
    return getValueFromIssue(customField, (ProjectCFType) customField.getCustomFieldType());
  }

  public static La<Issue, Long> projectIdAccessor(CustomField customField, ProjectCFType cfType) {
    // Chains JiraFunc.PROJECT_ID onto the project accessor, turning the selected project into its
    // id.
    return projectAccessor(customField, cfType).supply(JiraFunc.PROJECT_ID);
  }

  public static La<Issue, Long> projectIdAccessor(CustomField customField) {
    return projectIdAccessor(customField, (ProjectCFType) customField.getCustomFieldType());
  }

  public static La<Issue, ApplicationUser> userAccessor(CustomField customField, UserCFType cfType) {
    return getValueFromIssue(customField, cfType);
  }

  public static La<Issue, ApplicationUser> userAccessor(CustomField customField) {
    return getValueFromIssue(customField, (UserCFType) customField.getCustomFieldType());
  }

  public static La<Issue, String> userIdAccessor(CustomField customField, UserCFType cfType) {
    // Passes the selected user through JiraFunc.USER_KEY, giving the user key instead of the user
    // object.
    return userAccessor(customField, cfType).supply(JiraFunc.USER_KEY);
  }

  public static La<Issue, String> userIdAccessor(CustomField customField) {
    return userIdAccessor(customField, (UserCFType) customField.getCustomFieldType());
  }

  public static La<Issue, Set<Label>> labelsAccessor(CustomField customField, LabelsCFType labelsCFType) {
    return getValueFromIssue(customField, labelsCFType);
  }

  public static La<Issue, Collection<Option>> optionsAccessor(CustomField customField, MultiSelectCFType multiSelectCFType) {
    return getValueFromIssue(customField, multiSelectCFType);
  }

  public static La<Issue, Option> cascadeOptionAccessor(CustomField customField, CascadingSelectCFType cascadingSelectCFType) {
    // The field and type are checked once, when the accessor is built, not each time the function
    // runs.
    assert check(customField, cascadingSelectCFType);
    return La.adapt(issue -> {
      // A null issue gives null without calling the field type, whereas accessors built by
      // getValueFromIssue hand the issue to the type as it is.
      if(issue != null) {
        Map<String, Option> map = cascadingSelectCFType.getValueFromIssue(customField, issue);
        return LAST_CASCADE_OPTION.la(map);
      } else {
        return null;
      }
    });
  }

  public static La<Issue, Option> cascadeOptionAccessor(CustomField customField) {
    return cascadeOptionAccessor(customField, (CascadingSelectCFType) customField.getCustomFieldType());
  }

  public static La<Issue, Collection<Group>> groupsAccessor(CustomField customField, MultiGroupCFType multiGroupCFType) {
    return getValueFromIssue(customField, multiGroupCFType);
  }

  public static La<Issue, Collection<ApplicationUser>> usersAccessor(CustomField customField, MultiUserCFType multiUserCFType) {
    return getValueFromIssue(customField, multiUserCFType);
  }

  public static La<Issue, List<String>> userIdsAccessor(CustomField customField, MultiUserCFType multiUserCFType) {
    // Uses the list-lifted form of USER_KEY, turning the field's collection of users into a list
    // of user keys.
    return usersAccessor(customField, multiUserCFType).supply(JiraFunc.USER_KEY.liftToList());
  }

  public static La<Issue, Collection<Version>> versionsAccessor(CustomField customField, VersionCFType versionCFType) {
    return getValueFromIssue(customField, versionCFType);
  }

  public static La<Issue, Version> firstVersionAccessor(CustomField customField) {
    // Narrows the versions to the first one through FIRST_VERSION, so an issue with no versions
    // gives null.
    return versionsAccessor(customField, (VersionCFType) customField.getCustomFieldType()).supply(FIRST_VERSION);
  }

  public static La<Issue, Option> optionAccessor(CustomField customField, SelectCFType selectCFType) {
    return getValueFromIssue(customField, selectCFType);
  }

  public static La<Issue, Option> optionAccessor(CustomField customField) {
    return optionAccessor(customField, (SelectCFType) customField.getCustomFieldType());
  }

  public static <T> La<Issue, T> valueAccessor(CustomField customField, CustomFieldType<T, ?> cfType) {
    return getValueFromIssue(customField, cfType);
  }

  public static La<Issue, String> textAccessor(CustomField customField) {
    return getValueFromIssue(customField, (GenericTextCFType) customField.getCustomFieldType());
  }

  public static La<Issue, Double> numberAccessor(CustomField customField) {
    return getValueFromIssue(customField, (NumberCFType) customField.getCustomFieldType());
  }

  public static La<Issue, Date> dateAccessor(CustomField customField) {
    // The cast accepts any field type extending AbstractSingleFieldType; the value is typed as
    // Date only through this method's return type.
    return getValueFromIssue(customField, (AbstractSingleFieldType) customField.getCustomFieldType());
  }

  /**
   * Asserts that the type matches, then returns a function that defers the lookup until an issue
   * is supplied, so each application reads the issue's current value.
   */
  private static <T> La<Issue, T> getValueFromIssue(CustomField customField, CustomFieldType<T, ?> cfType) {
    assert check(customField, cfType);
    return La.adapt(issue -> cfType.getValueFromIssue(customField, issue));
  }

  /**
   * Casts the shared raw FIRST to the caller's element type instead of creating a new function for
   * each constant.
   */
  private static <T> La<Collection<T>, T> first() {
    return (La) FIRST;
  }
}
