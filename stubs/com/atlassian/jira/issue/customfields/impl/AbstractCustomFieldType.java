// Stand-in for the Jira host API: base of custom field types that plug-ins declare.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.web.bean.BulkEditBean;

import java.util.List;
import java.util.Set;

/**
 * Subclasses that don't override getValueFromIssue inherit the interface stub's default, which
 * reads the value kept on the issue; in Jira that method has no default and each type loads its
 * own stored value.
 */
public abstract class AbstractCustomFieldType<T, S> implements CustomFieldType<T, S> {
  private CustomFieldTypeModuleDescriptor myDescriptor;

  public void init(CustomFieldTypeModuleDescriptor descriptor) {
    myDescriptor = descriptor;
  }

  @Override
  public String getKey() {
    return myDescriptor.getCompleteKey();
  }

  public abstract String getStringFromSingularObject(S singularObject);

  public abstract S getSingularObjectFromString(String string) throws FieldValidationException;

  // Returns the ids of the issues whose values were removed.
  public abstract Set<Long> remove(CustomField field);

  public abstract void validateFromParams(CustomFieldParams relevantParams, ErrorCollection errorCollectionToAddTo, FieldConfig config);

  public abstract void createValue(CustomField field, Issue issue, T value);

  public abstract void updateValue(CustomField field, Issue issue, T value);

  public abstract T getValueFromCustomFieldParams(CustomFieldParams parameters) throws FieldValidationException;

  public abstract Object getStringValueFromCustomFieldParams(CustomFieldParams parameters);

  public abstract T getDefaultValue(FieldConfig fieldConfig);

  public abstract void setDefaultValue(FieldConfig fieldConfig, T value);

  public abstract String getChangelogValue(CustomField field, T value);

  public abstract List<FieldIndexer> getRelatedIndexers(CustomField customField);

  // Null when the field may be bulk edited, else the i18n key of the reason why not.
  public abstract String availableForBulkEdit(BulkEditBean bulkEditBean);

  public abstract List<FieldConfigItemType> getConfigurationItemTypes();
}
