// Stand-in for the activity streams API: creates activity object types under a base IRI.
package com.atlassian.streams.api;

public class ActivityObjectTypes {
  private ActivityObjectTypes() {
  }

  public interface TypeFactory {
    ActivityObjectType newType(String key);
  }

  public static TypeFactory newTypeFactory(String baseIri) {
    return key -> new ActivityObjectType() {
      @Override
      public String key() {
        return key;
      }

      @Override
      public String toString() {
        return baseIri + key;
      }
    };
  }
}
