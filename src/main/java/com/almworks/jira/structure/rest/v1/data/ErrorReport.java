/*
 * Carries one error as a bound element: a numeric code, the issue id it refers to, and a message.
 * The protected fields are still bound through their XmlElement annotations.
 */
package com.almworks.jira.structure.rest.v1.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ErrorReport {
  @XmlElement protected int code;
  @XmlElement protected long issue;
  @XmlElement protected String message;

  /**
   * The no-arg constructor lets JAXB create the object when reading.
   */
  public ErrorReport() {}

  public ErrorReport(int code, long issue, String message) {
    this.code = code;
    this.issue = issue;
    this.message = message;
  }

  @Override
  public String toString() {
    return "ErrorReport{" +
      "code=" + code +
      ", issue=" + issue +
      ", message='" + message + '\'' +
      '}';
  }
}
