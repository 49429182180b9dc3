// Stand-in for the activity streams API: a piece of HTML.
package com.atlassian.streams.api;

import com.google.common.base.Function;

public final class Html {
  private final String myValue;

  public Html(String value) {
    myValue = value;
  }

  public static Function<String, Html> html() {
    return Html::new;
  }

  @Override
  public String toString() {
    return myValue;
  }
}
