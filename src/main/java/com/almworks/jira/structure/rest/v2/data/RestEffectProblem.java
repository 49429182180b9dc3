package com.almworks.jira.structure.rest.v2.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An effect of an update that could not be done: the item and why.
 */
@XmlRootElement
public class RestEffectProblem {
  @XmlElement public String itemId;
  @XmlElement public String message;
}
