/*
 * One search hit with a value, label, title, HTML, an attached entity object, an optional icon and
 * extra string parameters.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestSearchItem {
  @XmlElement public String value;
  @XmlElement public String label;
  @XmlElement public String title;
  @XmlElement public String html;
  @XmlElement public Object entity;
  @XmlElement public String icon;
  @XmlElement public String id;
  @XmlElement public Map<String,String> params;

  public RestSearchItem(String value, String label, String title, String html, Object entity, String icon) {
    this.value = value;
    this.label = label;
    this.title = title;
    this.html = html;
    this.entity = entity;
    this.icon = icon;
    // id always mirrors value for items built with this constructor.
    this.id = value;
  }

  public RestSearchItem(String value, String label, String title, String html, Object entity) {
    // Leaves icon null.
    this(value, label, title, html, entity, null);
  }

  public RestSearchItem() {
  }

  public void addParams(Map<String, String> params) {
    // Stores an immutable copy, so later changes to the caller's map do not show and params cannot
    // be modified. Guava rejects a null map or null keys and values. Each call replaces earlier
    // params rather than merging with them.
    this.params = ImmutableMap.copyOf(params);
  }
}
