package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.extension.field.FieldOption;
import com.almworks.jira.structure.extension.field.FieldOptions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Response containing multiple {@link RestFieldOptionGroup}. Each group returned by {@link RestFieldOptionsResponse#RestFieldOptionsResponse(FieldOptions...)} contain a list of options
 * and information about the number of total values that the options relate to. When creating a response with simple list of options using
 * {@link RestFieldOptionsResponse#RestFieldOptionsResponse(List)} there's only one group containing all options in the list.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class RestFieldOptionsResponse {
  public List<RestFieldOptionGroup> groups;

  public RestFieldOptionsResponse() {}

  // One group per FieldOptions, in argument order; passing none gives an empty group list.
  public RestFieldOptionsResponse(FieldOptions... fieldsOptions) {
    groups = Arrays.stream(fieldsOptions).map(RestFieldOptionGroup::new).collect(Collectors.toList());
  }

  public RestFieldOptionsResponse(List<FieldOption> values) {
    // Exactly one group, whose total is the list size; the singleton list cannot be modified.
    groups = Collections.singletonList(new RestFieldOptionGroup(values));
  }
}
