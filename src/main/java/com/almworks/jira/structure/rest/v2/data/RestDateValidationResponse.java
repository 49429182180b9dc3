package com.almworks.jira.structure.rest.v2.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Whether a date typed by the user is valid; if so, the date in ISO 8601, else the error.
 */
@XmlRootElement
public class RestDateValidationResponse {
  @XmlElement public boolean isValid;
  @XmlElement public String resultDate;
  @XmlElement public String error;
}
