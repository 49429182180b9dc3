/*
 * A transform item that holds a list of transforms; the deserializer picks this class when an
 * item's key equals KEY.
 */
package com.almworks.jira.structure.rest.v1.data;

import java.util.List;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

@JsonDeserialize
public final class RestTransformGroup extends RestTransformItem {
  public static final String KEY = "group";
  public List<RestTransform> transforms;

  @Override
  public String toString() {
    return "RestTransformGroup{" +
      "transforms=" + transforms +
      ", key='" + key + '\'' +
      ", quick=" + quick +
      '}';
  }
}
