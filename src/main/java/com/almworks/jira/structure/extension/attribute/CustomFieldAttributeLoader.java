/*
 * Loads a per-issue attribute from a custom field, but only for issues where that field applies.
 * getValue checks the field's relevance for the issue and then either hands off to the subclass's
 * getFieldValue or returns an undefined value.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.IssueAttributeLoader;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import org.jetbrains.annotations.NotNull;

public abstract class CustomFieldAttributeLoader<T> extends IssueAttributeLoader<T> {
  protected final CustomField myField;

  protected CustomFieldAttributeLoader(AttributeSpec<T> attributeSpec, CustomField customField) {
    super(attributeSpec);

    myField = customField;
  }

  @Override
  protected AttributeValue<T> getValue(@NotNull Issue item, @NotNull ItemAttributeContext context) {
    // Because of this guard, getFieldValue is never called for issues outside the field's context.
    if (myField.isRelevantForIssueContext(item)) {
      return getFieldValue(item, context);
    }
    return AttributeValue.undefined();
  }

  /**
   * Implementations read the value through myField for an issue already known to be relevant.
   */
  protected abstract AttributeValue<T> getFieldValue(@NotNull Issue item, ItemAttributeContext context);
}
