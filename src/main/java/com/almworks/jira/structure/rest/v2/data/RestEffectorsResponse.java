/*
 * JAXB root element that wraps a list of effector descriptions, so the list is serialized as one
 * object with an effectors field.
 */
package com.almworks.jira.structure.rest.v2.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings({"WeakerAccess", "unused"})
@XmlRootElement
public class RestEffectorsResponse {
  @XmlElement
  public List<RestEffector> effectors;
}
