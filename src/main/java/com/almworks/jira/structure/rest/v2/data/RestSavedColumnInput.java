/*
 * Receives a saved column's name, description, type and parameters from a REST request. It copies
 * them into a SavedColumnInputParameters object unchanged and with no checks.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.savedcolumn.SavedColumnInputParameters;

import java.util.Map;

public class RestSavedColumnInput {
  public String name;
  public String description;
  public String type;
  public Map<String, Object> parameters;

  public SavedColumnInputParameters toColumnInputParameters() {
    SavedColumnInputParameters inputParameters = new SavedColumnInputParameters();
    inputParameters.setName(name);
    inputParameters.setDescription(description);
    inputParameters.setType(type);
    inputParameters.setParameters(parameters);
    return inputParameters;
  }
}
