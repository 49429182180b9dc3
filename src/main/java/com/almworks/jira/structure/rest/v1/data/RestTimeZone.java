/*
 * Captures a time zone's id and its current offset.
 */
package com.almworks.jira.structure.rest.v1.data;

import java.util.TimeZone;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestTimeZone {
  @XmlElement public String name;
  @XmlElement public int offset;

  public RestTimeZone() {
  }

  public RestTimeZone(TimeZone zone) {
    this.name = zone.getID();
    // Stores the negated offset in milliseconds at the current instant, so it follows daylight
    // saving; for example, UTC+2 gives -7200000.
    this.offset = -zone.getOffset(System.currentTimeMillis());
  }
}
