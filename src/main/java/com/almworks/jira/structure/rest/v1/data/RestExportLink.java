/*
 * Plain bound bean describing one export link: its label, title, target URL, CSS icon classes and
 * module key.
 */
package com.almworks.jira.structure.rest.v1.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestExportLink {
  @XmlElement public String label;
  @XmlElement public String title;
  @XmlElement public String url;
  @XmlElement public String iconClasses;
  @XmlElement public String moduleKey;
}
