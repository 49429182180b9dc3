package com.almworks.jira.structure.api.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * REST answer that names a background job.
 */
@XmlRootElement
public class RestJobId {
  @XmlElement public Long jobId;
}
