/*
 * Effect that sets a version field on an issue: the system "versions" or "fixVersions" field, or a
 * custom field. The constructor picks an i18n effect key and hands the setter and new-value
 * functions to GenericFieldEffect. The getter reads the issue's current versions for the two
 * validation hooks. Unless restore is set, those hooks block any change that adds or removes an
 * archived version.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.project.version.Version;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

class VersionFieldEffect extends GenericFieldEffect<Version> {
  /**
   * Keyed by system field id; custom version fields use one shared key instead.
   */
  private static final Map<String, String> i18nEffects = ImmutableMap.<String, String>builder()
    .put("versions", "s.ext.gen.grouper.issuefield.effect.versions")
    .put("fixVersions", "s.ext.gen.grouper.issuefield.effect.fixVersions")
    .build();
  /**
   * When true, the archived-version checks in both validation methods are lifted.
   */
  private final boolean myRestore;
  private final Function<Issue, Collection<Version>> myGetValueFu;

  public VersionFieldEffect(ItemResolver itemResolver, IssueService issueService, FieldManager fieldManager, long issueId, @NotNull String fieldId, boolean isMultiple, @NotNull Function<Issue, Collection<Version>> getValueFu, @NotNull BiConsumer<IssueInputParameters, Collection<Version>> setValueFu, @NotNull BiFunction<Issue, Field, Collection<Version>> newValueFu) {
    // Delegates with restore set to false.
    this(itemResolver, issueService, fieldManager, issueId, fieldId, isMultiple, getValueFu, setValueFu, newValueFu, false);
  }

  public VersionFieldEffect(ItemResolver itemResolver, IssueService issueService, FieldManager fieldManager, long issueId, @NotNull String fieldId, boolean isMultiple, @NotNull Function<Issue, Collection<Version>> getValueFu, @NotNull BiConsumer<IssueInputParameters, Collection<Version>> setValueFu, @NotNull BiFunction<Issue, Field, Collection<Version>> newValueFu, boolean restore) {
    super(itemResolver, issueService, fieldManager, issueId, fieldId, newValueFu, setValueFu, isMultiple, getI18nEffect(fieldId, fieldManager));
    myGetValueFu = getValueFu;
    myRestore = restore;
  }

  private static String getI18nEffect(String fieldId, FieldManager fieldManager) {
    if (fieldManager.isCustomFieldId(fieldId))
      return "s.ext.gen.grouper.issuefield.effect.custom";
    String effect = i18nEffects.get(fieldId);
    // This is an assertion only; with assertions disabled, an unlisted field id yields a null key.
    assert effect != null : "unsupported version field " + fieldId;
    return effect;
  }

  @Override
  protected boolean validateEmptyValues(@NotNull Issue issue, @NotNull StructureGenerator.EffectContext context) {
    // Null or empty current values pass. Otherwise, unless restore is set, the first archived
    // version found blocks the change and is named in the message.
    Collection<Version> values = myGetValueFu.apply(issue);
    if (values != null && !values.isEmpty() && !myRestore) {
      for (Version version : values) {
        if (version != null && version.isArchived()) {
          context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.remove.archived.version", issue.getKey(), version.getName()));
          return false;
        }
      }
    }
    return true;
  }

  @Override
  protected boolean validateValues(@NotNull Issue issue, @NotNull Collection<Version> versions, @NotNull StructureGenerator.EffectContext context) {
    // Starts from the archived versions the issue holds now. Each one that stays in the new list
    // is removed from the set, so the leftovers are archived versions being dropped.
    Set<Version> wasArchived = myGetValueFu.apply(issue).stream()
      .filter(Version::isArchived)
      .collect(Collectors.toSet());
    for (Version version : versions) {
      if (version == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.no-version"));
        return false;
      }
      // Every new version must belong to the issue's project, compared by project id.
      if (!Util.equals(issue.getProjectId(), version.getProjectId())) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.version-project", version.getName(), issue.getKey()));
        return false;
      }
      // An archived version passes only if the issue already had it; remove runs before the
      // restore check, so it is consumed either way. Example: current {v1 archived, v2} and new
      // {v1, v3} pass. New {v3} leaves v1 in the set.
      if (version.isArchived() && !wasArchived.remove(version) && !myRestore) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.add.archived.version", issue.getKey(), version.getName()));
        return false;
      }
    }
    // A leftover archived version means one would be removed, so the change is blocked, naming the
    // first leftover.
    if (!wasArchived.isEmpty() && !myRestore) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.remove.archived.version", issue.getKey(), wasArchived.iterator().next().getName()));
      return false;
    }
    return true;
  }
}
