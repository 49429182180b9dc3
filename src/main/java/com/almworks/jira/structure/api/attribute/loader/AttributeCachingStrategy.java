package com.almworks.jira.structure.api.attribute.loader;

/**
 * How the values of a loader may be kept in the value cache, from the most to the least caching.
 */
public enum AttributeCachingStrategy {
  MUST,
  SHOULD,
  MAY,
  SHOULD_NOT,
  MUST_NOT
}
