/*
 * JAXB snapshot of an effector process's progress: its status, a completion percentage and a
 * cancellation flag, all set once through the single constructor.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.effector.process.EffectorProcess;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings({"WeakerAccess", "unused"})
@XmlRootElement
public class RestEffectorProcessStatus {
  @XmlElement
  public EffectorProcess.Status status;
  @XmlElement
  public int percentComplete;
  @XmlElement
  public boolean canceled;

  // Stores the three values exactly as given; percentComplete is not checked against any range.
  public RestEffectorProcessStatus(EffectorProcess.Status status, int percentComplete, boolean canceled) {
    this.status = status;
    this.percentComplete = percentComplete;
    this.canceled = canceled;
  }
}
