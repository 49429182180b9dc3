package com.almworks.jira.structure.rest.v2.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A background process of the user, shown in the page's process panel.
 */
@XmlRootElement
public class RestBackgroundProcess {
  @XmlElement public long id;
  @XmlElement public String titleHtml;
  @XmlElement public String statusHtml;
  @XmlElement public boolean finished;
  @XmlElement public Integer percentComplete;
  @XmlElement public String linkText;
  @XmlElement public String linkUrl;
}
