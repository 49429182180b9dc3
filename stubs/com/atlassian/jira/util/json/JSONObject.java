// Stand-in for the Jira host API: JSON object, handed on to org.json.
package com.atlassian.jira.util.json;

import java.util.Iterator;

public class JSONObject {
  private final org.json.JSONObject myObject;

  public JSONObject() {
    myObject = new org.json.JSONObject();
  }

  public JSONObject(String source) throws JSONException {
    try {
      myObject = new org.json.JSONObject(source);
    } catch (org.json.JSONException e) {
      throw new JSONException(e);
    }
  }

  public JSONObject put(String key, Object value) throws JSONException {
    try {
      myObject.put(key, value);
    } catch (org.json.JSONException e) {
      throw new JSONException(e);
    }
    return this;
  }

  public Iterator<String> keys() {
    return myObject.keys();
  }

  public String optString(String key, String defaultValue) {
    return myObject.optString(key, defaultValue);
  }

  /** Null if the key is absent or its value is not an array. */
  public JSONArray optJSONArray(String key) {
    org.json.JSONArray array = myObject.optJSONArray(key);
    return array == null ? null : new JSONArray(array);
  }

  @Override
  public String toString() {
    return myObject.toString();
  }
}
