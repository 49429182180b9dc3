// Stand-in for the Jira host API: custom field manager (declaration only).
package com.atlassian.jira.issue;

import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.Collection;
import java.util.List;

public interface CustomFieldManager {
  List<CustomField> getCustomFieldObjects();

  CustomField getCustomFieldObject(Long id);

  Collection<CustomField> getCustomFieldObjectsByName(String name);

  // By complete module key.
  CustomFieldType<?, ?> getCustomFieldType(String key);

  CustomFieldSearcher getCustomFieldSearcher(String key);

  // A null issue type in the list means all issue types.
  CustomField createCustomField(String name, String description, CustomFieldType fieldType, CustomFieldSearcher searcher,
    List<IssueContext> contexts, List<IssueType> issueTypes);

  void removeCustomField(CustomField field) throws RemoveException;
}
