package com.almworks.jira.structure.rest.v1.data;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * A transformation of a forest as the client sends it: a single transform, or a group of them
 * (key "group"). Quick ones are those switched on from the toolbar.
 */
@JsonDeserialize(using = RestTransformItemDeserializer.class)
public abstract class RestTransformItem {
  public String key;
  public Boolean quick;
}
