/*
 * One transform read from JSON: its module, its parameter map, and the key and quick values
 * inherited from RestTransformItem.
 */
package com.almworks.jira.structure.rest.v1.data;

import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

@JsonDeserialize
public final class RestTransform extends RestTransformItem {
  public String module;
  public Map<String, Object> params;

  @Override
  public String toString() {
    return "RestTransform{" +
      ", module='" + module + '\'' +
      ", key='" + key + '\'' +
      ", params=" + params +
      ", quick=" + quick +
      '}';
  }
}
