/*
 * JAXB body that pairs a boxed all-projects flag, which can therefore be null, with a list of
 * picked project ids.
 */
package com.almworks.jira.structure.rest.v2.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings("unused")
@XmlRootElement
public class RestEnabledProjects {
  @XmlElement
  public Boolean enabledForAllProjects;
  @XmlElement
  public List<Long> pickedProjectIds;
}
