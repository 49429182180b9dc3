/*
 * Creates ORDER-format loaders for the "customfield" attribute, so issues can be sorted by the
 * position or name of their enumerated custom field values. createAttributeLoader checks the spec
 * id, the format and the fieldId, looks up the field, and picks an accessor chain based on the
 * field's type. Select fields use the option sequence, cascading selects a parent and child
 * sequence tuple, versions a project, sequence and name tuple, and labels, projects, users and
 * groups their first name. The chosen chain becomes the per-issue function of an IssueOrderLoader,
 * which reports undefined whenever the chain yields null. Any other field type gets no loader.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides order values for custom fields based on their enum values.
 */
public class EnumCustomFieldOrderProvider implements AttributeLoaderProvider {
  /**
   * The tuple holds the version's project key, then its sequence within the project, then its
   * name; a null version gives a null tuple, which the loader turns into undefined.
   */
  public static final La<Version, ComparableTuple> VERSION_COMPARABLE = new La<Version, ComparableTuple>() {
    @Override
    public ComparableTuple la(Version v) {
      return (v == null) ? null :
        ComparableTuple.of(v.getProjectObject().getKey(), v.getSequence().longValue(), v.getName());
    }
  };
  /**
   * A child option maps to (parent sequence, child sequence), and a parent-only option to
   * (sequence, Long.MIN_VALUE). For example, parent 2 alone gives (2, MIN_VALUE) and its child 0
   * gives (2, 0); MIN_VALUE is lower than any child sequence, so an element-wise comparison puts
   * the bare parent first.
   */
  public static final La<Option, ComparableTuple> CASCADE_COMPARABLE = new La<Option, ComparableTuple>() {
    @Override
    public ComparableTuple la(Option argument) {
      if (argument == null) return null;
      Option parent = argument.getParentOption();
      return (parent != null) ? ComparableTuple.of(parent.getSequence().longValue(), argument.getSequence().longValue()) :
        ComparableTuple.of(argument.getSequence().longValue(), Long.MIN_VALUE);
    }
  };

  private final CustomFieldManager myCustomFieldManager;
  /**
   * Turns a project id into a Project for the project field chain; a null id gives null without
   * calling ProjectManager.
   */
  private final La<Long,Project> myProjectLa;

  public EnumCustomFieldOrderProvider(CustomFieldManager customFieldManager, final ProjectManager projectManager) {
    myCustomFieldManager = customFieldManager;
    myProjectLa = new La<Long, Project>() {
      @Override
      public Project la(Long argument) {
        return argument == null ? null : projectManager.getProjectObj(argument);
      }
    };
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> spec, @NotNull AttributeProviderContext context) throws StructureProviderException {
    // A null return means this provider supplies no loader for the spec.
    if (!"customfield".equals(spec.getId()))
      return null;

    if (!ValueFormat.ORDER.equals(spec.getFormat()))
      return null;

    // A fieldId of 0 is treated as absent.
    long fieldId = spec.getParams().getLong("fieldId");
    if (fieldId == 0)
      return null;

    CustomField field = myCustomFieldManager.getCustomFieldObject(fieldId);
    if (field == null)
      return null;

    CustomFieldType type = field.getCustomFieldType();
    // Stays null unless one of the branches below matches, and a null function means no loader is
    // returned.
    La<? super Issue,? extends Comparable> function = null;
    // The first matching type wins. Multi-value fields (multi-select, labels, multi-user, groups)
    // sort only by the first value their accessor returns.
    if (type instanceof SelectCFType)
      function = CustomFieldAccessors.optionAccessor(field).supply(JiraFunc.OPTION_SEQUENCE);
    else if (type instanceof MultiSelectCFType)
      function = CustomFieldAccessors.optionsAccessor(field, ((MultiSelectCFType) type)).supply(CustomFieldAccessors.FIRST_OPTION).supply(JiraFunc.OPTION_SEQUENCE);
    else if (type instanceof CascadingSelectCFType)
      function = CustomFieldAccessors.cascadeOptionAccessor(field, ((CascadingSelectCFType) type)).supply(CASCADE_COMPARABLE);
    else if (type instanceof LabelsCFType)
      function = CustomFieldAccessors.labelsAccessor(field, ((LabelsCFType) type)).supply(CustomFieldAccessors.FIRST_LABEL).supply(JiraFunc.LABEL_LABEL);
    else if (type instanceof ProjectCFType)
      function = CustomFieldAccessors.projectIdAccessor(field, ((ProjectCFType) type)).supply(myProjectLa).supply(JiraFunc.PROJECT_NAME);
    else if (type instanceof VersionCFType)
      function = CustomFieldAccessors.firstVersionAccessor(field).supply(VERSION_COMPARABLE);
    else if (type instanceof UserCFType)
      function = CustomFieldAccessors.userAccessor(field, ((UserCFType) type)).supply(JiraFunc.APPLICATION_USER_NAME);
    else if (type instanceof MultiUserCFType)
      function = CustomFieldAccessors.usersAccessor(field, ((MultiUserCFType) type)).supply(CustomFieldAccessors.FIRST_USER).supply(JiraFunc.APPLICATION_USER_NAME);
    else if (type instanceof MultiGroupCFType) {
      // Group fields sort by the first group's name.
      function = CustomFieldAccessors.groupsAccessor(field, ((MultiGroupCFType) type)).supply(CustomFieldAccessors.FIRST_GROUP).supply(JiraFunc.GROUP_NAME);
    }

    // The format has already been checked to be ORDER, so converting the spec to ORDER only fixes
    // its value type.
    if (function != null)
      return new IssueOrderLoader(spec.as(ValueFormat.ORDER), field, function);

    return null;
  }

  /**
   * Reads one issue's custom field value through the chain chosen in createAttributeLoader.
   */
  private class IssueOrderLoader extends CustomFieldAttributeLoader<Comparable> {
    private final La<? super Issue, ? extends Comparable> myFunction;

    IssueOrderLoader(AttributeSpec<Comparable> spec, CustomField customField, La<? super Issue, ? extends Comparable> function) {
      super(spec, customField);
      myFunction = function;
    }

    @Override
    protected AttributeValue<Comparable> getFieldValue(@NotNull Issue issue, ItemAttributeContext context) {
      // A null result, for example from VERSION_COMPARABLE when there is no version, becomes
      // undefined rather than a value.
      Comparable value = myFunction.la(issue);
      if (value == null)
        return AttributeValue.undefined();

      return AttributeValue.of(value);
    }
  }
}
