package com.almworks.jira.structure.api.attribute.loader;

/**
 * Parts of the loading context that a loader's values depend on. A loader must declare them, see
 * {@link AttributeLoader#getContextDependencies()}.
 */
public enum AttributeContextDependency {
  /** The user; implies the user's locale and time zone. */
  USER,
  USER_LOCALE,
  USER_TIMEZONE,
  /** The structure the forest belongs to. */
  STRUCTURE,
  /** The time of loading: such values must be recalculated later. */
  CURRENT_TIME,
  /** The loader adds the items its value depends on, see {@link AttributeLoaderContext#addTrail}. */
  TRAIL
}
