/*
 * Request body for mailing a perspective; the recipient list is read and written under the name
 * recipients.
 */
package com.almworks.jira.structure.rest.v1.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestPerspectiveEmailRequest {
  @XmlElement public Long perspectiveId;
  @XmlElement(name="recipients") public List<String> recipientKeys;
  @XmlElement public String message;

}
