// Stand-in for the Crowd user-directory API: a named, typed property of a directory entity.
package com.atlassian.crowd.search.query.entity.restriction;

public class PropertyImpl<T> {
  private final String myPropertyName;

  public PropertyImpl(String propertyName, Class<T> propertyType) {
    myPropertyName = propertyName;
  }

  public String getPropertyName() {
    return myPropertyName;
  }
}
