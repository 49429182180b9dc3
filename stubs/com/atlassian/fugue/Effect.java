// Stand-in for the fugue library: an action on a value.
package com.atlassian.fugue;

public interface Effect<A> {
  void apply(A a);
}
