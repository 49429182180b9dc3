/*
 * Extends a job id with two string lists: action group names and sync module keys.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestJobId;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestSyncActions extends RestJobId {
  @XmlElement
  public List<String> actionGroups;
  @XmlElement
  public List<String> syncModuleKeys;

}
