// Stand-in for the Jira host API: JSON array, handed on to org.json.
package com.atlassian.jira.util.json;

public class JSONArray {
  private final org.json.JSONArray myArray;

  JSONArray(org.json.JSONArray array) {
    myArray = array;
  }

  public int length() {
    return myArray.length();
  }

  public String optString(int index, String defaultValue) {
    return myArray.optString(index, defaultValue);
  }

  @Override
  public String toString() {
    return myArray.toString();
  }
}
