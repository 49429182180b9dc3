/*
 * Holds the error messages produced when a query fails validation.
 */
package com.almworks.jira.structure.rest.v2.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestQueryValidationResponse {
  public List<String> errors;

  /**
   * Copies the messages into a new ArrayList, so later changes to the caller's collection do not
   * show here. A null collection leaves errors null.
   */
  public static RestQueryValidationResponse error(Collection<String> errors) {
    RestQueryValidationResponse r = new RestQueryValidationResponse();
    r.errors = errors != null ? new ArrayList<>(errors) : null;
    return r;
  }
}
