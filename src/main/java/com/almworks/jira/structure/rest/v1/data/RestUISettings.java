/*
 * User interface settings: an autoSwitch string and two optional flags, each null when not set.
 */
package com.almworks.jira.structure.rest.v1.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestUISettings {
  @XmlElement
  public String autoSwitch;

  @XmlElement
  public Boolean autoCollapse;

  @XmlElement
  public Boolean keepStructureWhenNavigating;
}
