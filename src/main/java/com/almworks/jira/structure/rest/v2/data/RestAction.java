package com.almworks.jira.structure.rest.v2.data;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One change of a forest asked for by the client: the kind of action and its parameters.
 */
@XmlRootElement
public class RestAction {
  @XmlElement public String action;
  @XmlElement public Map<String, Object> params;

  @Override
  public String toString() {
    return "RestAction{" + action + ", " + params + '}';
  }
}
