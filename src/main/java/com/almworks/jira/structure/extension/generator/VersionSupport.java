/*
 * Helpers for Jira version fields: finding a project's versions by canonical name, reading and
 * writing fix, affected and version custom field values through IssueInputParameters, and
 * converting between versions and their ids. Lookups and readers return empty collections instead
 * of null.
 */
package com.almworks.jira.structure.extension.generator;

import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.atlassian.collectors.CollectorsUtil;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.ProjectConstant;
import com.atlassian.jira.project.version.Version;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @noinspection ALL
 */
public class VersionSupport {
  /**
   * id of the project constant as a {@link String}
   */
  public static final La<ProjectConstant, String> VERSION_STRING_ID =
    JiraFunc.PROJECTCONSTANT_ID.supply(La.stringValue());

  /**
   * Fix and affected versions are written as arrays of their ids.
   */
  public static final BiConsumer<IssueInputParameters, Collection<Version>> FIX_VERSIONS_SETTER =
    (iip, values) -> iip.setFixVersionIds(JiraFunc.PROJECTCONSTANT_ID.array(values));

  public static final BiConsumer<IssueInputParameters, Collection<Version>> AFFECTED_VERSIONS_SETTER =
    (iip, values) -> iip.setAffectedVersionIds(JiraFunc.PROJECTCONSTANT_ID.array(values));

  /**
   * Custom fields receive the version ids as strings, built by VERSION_STRING_ID.
   */
  public static final Function<String, BiConsumer<IssueInputParameters, Collection<Version>>>
    CUSTOM_FIELD_SETTER_FACTORY = fieldId -> (iip, values) -> iip.addCustomFieldValue(fieldId,
      VERSION_STRING_ID.array(values));

  /**
   * Given a field, returns a reader that calls getIssueVersions for each issue.
   */
  public static final Function<CustomField, Function<Issue, Collection<Version>>> CUSTOM_FIELD_GETTER_FACTORY =
    field -> issue -> getIssueVersions(issue, field);

  @NotNull
  public static Collection<Version> findVersions(@NotNull String name, @Nullable Long projectId) {
    return findVersions(name, projectId, version -> true);
  }

  /**
   * A null project gives an empty set without asking the version manager; name must equal a
   * version's canonical name exactly, and the result is an unordered set.
   */
  @NotNull
  public static Collection<Version> findVersions(@NotNull String name, @Nullable Long projectId, Predicate<Version> accept) {
    if (projectId == null)
      return Collections.emptySet();
    return JiraComponents.getVersionManager().getVersions(projectId).stream()
      .filter(version ->  name.equals(JiraFunc.CANONICAL_VERSION_NAME.la(version)))
      .filter(accept).collect(Collectors.toSet());
  }

  @NotNull
  public static Collection<Version> findVersions(String name, Supplier<Collection<Version>> versions) {
    return findVersions(name, versions, v -> true);
  }

  @NotNull
  public static Collection<Version> findVersions(String name, Supplier<Collection<Version>> versions,
    Predicate<Version> accept) {
    // A supplier returning null gives an empty set.
    Collection<Version> list = versions.get();
    return list == null ? Collections.emptySet() :
      list.stream().filter(version -> name.equals(JiraFunc.CANONICAL_VERSION_NAME.la(version)))
        .filter(accept).collect(Collectors.toSet());
  }

  public static boolean isVersionType(CustomField customField) {
    return customField.getCustomFieldType() instanceof VersionCFType;
  }

  public static boolean isMultiple(CustomField customField) {
    // The assertion runs only when assertions are enabled; otherwise a field of another type fails
    // on the cast below.
    assert isVersionType(customField) : "Field type of " + customField.getId() + " is not version.";
    return ((VersionCFType) customField.getCustomFieldType()).isMultiple();
  }

  @NotNull
  public static Collection<Version> getIssueVersions(@NotNull Issue issue, @NotNull CustomField field) {
    // The cast requires a version-type field.
    Collection<Version> versions =
      CustomFieldAccessors.versionsAccessor(field, ((VersionCFType) field.getCustomFieldType())).la(issue);
    return versions == null ? Collections.emptySet() : versions;
  }

  public static Collection<Long> toIds(Collection<? extends ProjectConstant> versions) {
    // Null ids are dropped, and the LinkedHashSet removes duplicates while keeping first-seen
    // order.
    return JiraFunc.PROJECTCONSTANT_ID.arrayList(versions).stream().filter(Objects::nonNull)
      .collect(CollectorsUtil.appendingTo(new LinkedHashSet<>()));

  }

  public static Collection<Version> toVersions(Collection<Long> ids) {
    // Ids that map to null are dropped; the result keeps first-seen order without duplicates.
    return JiraFunc.ID_VERSION.arrayList(ids).stream().filter(Objects::nonNull)
      .collect(CollectorsUtil.appendingTo(new LinkedHashSet<>(ids.size())));
  }
}
