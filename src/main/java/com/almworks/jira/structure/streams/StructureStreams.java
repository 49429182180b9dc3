/*
 * Holds the shared constants for the structure activity stream: the filter option keys and the
 * object types and verbs that describe entries. Types and verbs are created through factories
 * bound to an IRI namespace. That namespace is either the structure base with a types or verbs
 * suffix, or an external one.
 */
package com.almworks.jira.structure.streams;

import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityObjectTypes;
import com.atlassian.streams.api.ActivityVerb;
import com.atlassian.streams.api.ActivityVerbs;

class StructureStreams {
  public static final String STRUCTURE_IRI_BASE = "http://structure.example/syndication/";

  /**
   * These are the keys under which StructureOptionProvider registers its three filter options.
   */
  public static final String STRUCTURE_KEY = "structure";
  public static final String ANCESTOR_KEY = "ancestor";
  public static final String SYNCHRONIZER_KEY = "synchronizer";

  public static class ObjectTypes {
    public static final String STRUCTURE_IRI = STRUCTURE_IRI_BASE + "types/";
    public static final ActivityObjectTypes.TypeFactory ATLASSIAN_FACTORY = ActivityObjectTypes.newTypeFactory("http://streams.atlassian.com/syndication/types/");
    public static final ActivityObjectTypes.TypeFactory STRUCTURE_FACTORY = ActivityObjectTypes.newTypeFactory(STRUCTURE_IRI);

    /**
     * The structure and item types live in the structure namespace, while the issue type uses the
     * shared Atlassian types namespace.
     */
    public static final ActivityObjectType STRUCTURE = STRUCTURE_FACTORY.newType("structure");
    public static final ActivityObjectType ISSUE = ATLASSIAN_FACTORY.newType("issue");
    public static final ActivityObjectType ITEM = STRUCTURE_FACTORY.newType("item");
  }

  public static class Verbs {
    public static final String STRUCTURE_IRI = StructureStreams.STRUCTURE_IRI_BASE + "verbs/";

    public static final ActivityVerbs.VerbFactory STANDARD_FACTORY = ActivityVerbs.newVerbFactory("http://activitystrea.ms/schema/1.0/");
    public static final ActivityVerbs.VerbFactory STRUCTURE_FACTORY = ActivityVerbs.newVerbFactory(STRUCTURE_IRI);

    /**
     * Post and update come from the library's built-in verbs, and the rest are made from the two
     * factories.
     */
    public static final ActivityVerb POST = ActivityVerbs.post();
    public static final ActivityVerb UPDATE = ActivityVerbs.update();
    public static final ActivityVerb DELETE = STANDARD_FACTORY.newVerb("delete");

    public static final ActivityVerb ADD = STANDARD_FACTORY.newVerb("add");
    public static final ActivityVerb COPY = STANDARD_FACTORY.newVerb("copy");
    /**
     * Move is the only verb in the structure namespace and is created with update as its parent.
     * Add, copy and remove use the standard activity schema namespace.
     */
    public static final ActivityVerb MOVE = STRUCTURE_FACTORY.newVerb("move", UPDATE);
    public static final ActivityVerb REMOVE = STANDARD_FACTORY.newVerb("remove");
  }
}
