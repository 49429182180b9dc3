/*
 * JAXB wrapper for a list of RestGeneratorTime entries; the empty constructor serves JAXB and
 * leaves the list null, while the other stores the given list as is.
 */
package com.almworks.jira.structure.rest.v2.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings({"WeakerAccess", "unused"})
@XmlRootElement
public class RestGeneratorTimesResponse {
  @XmlElement
  public List<RestGeneratorTime> generatorTimes;

  public RestGeneratorTimesResponse() {}
  public RestGeneratorTimesResponse(List<RestGeneratorTime> generatorTimes) {
    this.generatorTimes = generatorTimes;
  }
}
