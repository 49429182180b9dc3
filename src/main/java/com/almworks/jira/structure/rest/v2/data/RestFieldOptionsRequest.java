/*
 * Plain request body naming a field and the field values for which options are wanted.
 */
package com.almworks.jira.structure.rest.v2.data;

import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class RestFieldOptionsRequest {
  public String fieldId;
  public List<String> fieldValues;
}
