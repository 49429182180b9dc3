/*
 * Supplies a custom field type that never holds data. Every value getter returns an empty string
 * or null, and the create, update, validate and default-setting methods do nothing. The field is
 * useful only as the carrier for its searcher, whose init installs an IndexMonitor. This type's
 * own getRelatedIndexers returns null.
 */
package com.almworks.jira.structure.customfield.index;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.web.bean.BulkEditBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>This custom field doesn't do anything. It just returns empty values all the time.</p>
 * <p><b>Do not</b> use it directly!</p>
 * <p>Its sole purpose is to provide an extension point where we can install {@link IndexMonitor}</p>
 */
public class IndexMonitorCFType extends AbstractCustomFieldType<String, String> {
  @Override
  public String getStringFromSingularObject(String singularObject) {
    // Every value maps to the empty string, so conversions in either direction lose nothing that
    // was ever stored.
    return "";
  }

  @Override
  public String getSingularObjectFromString(String string) throws FieldValidationException {
    return "";
  }

  @Override
  public Set<Long> remove(CustomField field) {
    // No issue ever gets a stored value, so removing the field reports no affected issues.
    return Collections.emptySet();
  }

  @Override
  public void validateFromParams(CustomFieldParams relevantParams, ErrorCollection errorCollectionToAddTo, FieldConfig config) {
  }

  @Override
  public void createValue(CustomField field, Issue issue, @Nonnull String value) {
  }

  @Override
  public void updateValue(CustomField customField, Issue issue, String value) {
  }

  @Override
  public String getValueFromCustomFieldParams(CustomFieldParams parameters) throws FieldValidationException {
    // Form input is discarded: whatever the user submits, the parsed value is the empty string.
    return "";
  }

  @Override
  public Object getStringValueFromCustomFieldParams(CustomFieldParams parameters) {
    return "";
  }

  @Override
  @Nullable
  public String getValueFromIssue(CustomField field, Issue issue) {
    // Returns an empty string rather than null despite the annotation, so callers always get a
    // non-null value.
    return "";
  }

  @Override
  public String getDefaultValue(FieldConfig fieldConfig) {
    return "";
  }

  @Override
  public void setDefaultValue(FieldConfig fieldConfig, String value) {
  }

  @Override
  @Nullable
  public String getChangelogValue(CustomField field, String value) {
    // Null gives no value to record in the change history.
    return null;
  }

  @Override
  @Deprecated
  public List<FieldIndexer> getRelatedIndexers(CustomField customField) {
    // Indexers are not supplied here; IndexMonitorSearcher.init builds the IndexMonitor and puts
    // it in the searcher information instead.
    return null;
  }

  @Override
  public String availableForBulkEdit(BulkEditBean bulkEditBean) {
    // A non-null result means bulk edit is refused, and this message key is the reason shown.
    return "s.cf.index.bulk.edit.unavailable";
  }

  @Nonnull
  @Override
  public List<FieldConfigItemType> getConfigurationItemTypes() {
    // A new empty list is returned on each call, so the field offers no configuration items.
    return new ArrayList<FieldConfigItemType>(0);
  }
}
