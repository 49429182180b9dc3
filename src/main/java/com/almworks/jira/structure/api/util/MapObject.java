package com.almworks.jira.structure.api.util;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * A JSON object; its string form is the JSON text.
 */
public class MapObject {
  @NotNull
  private final JSONObject myObject;

  public MapObject(@NotNull JSONObject object) {
    myObject = object;
  }

  @NotNull
  public JSONObject getObject() {
    return myObject;
  }

  @Override
  public String toString() {
    return myObject.toString();
  }
}
