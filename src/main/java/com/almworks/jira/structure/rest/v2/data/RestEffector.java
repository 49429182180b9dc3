package com.almworks.jira.structure.rest.v2.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An effector module that the user may use: its complete key and name.
 */
@XmlRootElement
public class RestEffector {
  @XmlElement public String key;
  @XmlElement public String name;
}
