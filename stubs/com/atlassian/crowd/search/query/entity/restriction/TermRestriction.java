// Stand-in for the Crowd user-directory API: a search restriction "property equals value".
package com.atlassian.crowd.search.query.entity.restriction;

public class TermRestriction<T> {
  private final PropertyImpl<T> myProperty;
  private final T myValue;

  public TermRestriction(PropertyImpl<T> property, T value) {
    myProperty = property;
    myValue = value;
  }

  public PropertyImpl<T> getProperty() {
    return myProperty;
  }

  public T getValue() {
    return myValue;
  }
}
