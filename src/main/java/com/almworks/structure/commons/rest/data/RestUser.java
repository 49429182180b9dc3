/*
 * JSON form of a Jira user: its key, name and display name.
 */
package com.almworks.structure.commons.rest.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestUser {
  @XmlElement public String key;
  @XmlElement public String name;
  @XmlElement public String displayName;
}
