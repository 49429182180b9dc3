/*
 * Wraps a list of issue constants, or of any subclass of them, as one bound object.
 */
package com.almworks.jira.structure.rest.v1.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestIssueConstants {
  @XmlElement
  public List<? extends RestIssueConstant> constants;
}
