/*
 * Holds a timestamp and a map of string keys to integer values, with a toString for logs.
 */
package com.almworks.jira.structure.rest.v1.data;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestStatistics {
  @XmlElement public Long timestamp;
  @XmlElement public Map<String, Integer> stats;

  @Override
  public String toString() {
    return "RestStatistics{" +
      "timestamp=" + timestamp +
      ", stats=" + stats +
      '}';
  }
}
