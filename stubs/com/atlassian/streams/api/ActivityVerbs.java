// Stand-in for the activity streams API: the standard activity verbs and a factory of others under a base IRI.
package com.atlassian.streams.api;

public class ActivityVerbs {
  private static final VerbFactory STANDARD = newVerbFactory("http://activitystrea.ms/schema/1.0/");
  private static final ActivityVerb POST = STANDARD.newVerb("post");
  private static final ActivityVerb UPDATE = STANDARD.newVerb("update");

  private ActivityVerbs() {
  }

  public interface VerbFactory {
    ActivityVerb newVerb(String key);

    /** A verb that specializes parent. */
    ActivityVerb newVerb(String key, ActivityVerb parent);
  }

  public static ActivityVerb post() {
    return POST;
  }

  public static ActivityVerb update() {
    return UPDATE;
  }

  public static VerbFactory newVerbFactory(String baseIri) {
    return new VerbFactory() {
      @Override
      public ActivityVerb newVerb(String key) {
        return newVerb(key, null);
      }

      @Override
      public ActivityVerb newVerb(String key, ActivityVerb parent) {
        return new ActivityVerb() {
          @Override
          public String key() {
            return key;
          }

          @Override
          public String toString() {
            return baseIri + key + (parent == null ? "" : " < " + parent);
          }
        };
      }
    };
  }
}
