package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.util.TypeUtils;
import com.almworks.jira.structure.extension.field.FieldOption;
import com.almworks.jira.structure.extension.field.FieldOptions;

import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class RestFieldOptionGroup {
  public String label;
  public List<FieldOption> options;

  // for how many total values of this field the options are requested (e.g. number of issues in a Forest)
  public int total;

  // No-argument form for deserialization; fields then stay null or 0.
  public RestFieldOptionGroup() {}

  public RestFieldOptionGroup(List<FieldOption> options) {
    // Null label and a total equal to the list size, e.g. 5 options give total 5; a null list
    // throws here.
    this(null, options, options.size());
  }

  public RestFieldOptionGroup(String label, List<FieldOption> options, int total) {
    this.options = options;
    this.total = total;
    this.label = TypeUtils.nn(label);
  }

  public RestFieldOptionGroup(FieldOptions fieldOptions) {
    options = fieldOptions.getValues();
    total = fieldOptions.getTotalCount();
    label = TypeUtils.nn(fieldOptions.getLabel());
  }
}
