package com.almworks.jira.structure.attribute;

/**
 * In the builder, NON_SENSITIVE_EXPLICITLY overrides sensitive dependencies. SENSITIVE matters
 * only for loaders that are not transitively sensitive.
 */
public enum AttributeSensitivity {
  /**
   * Attribute is considered sensitive, a current user visibility is taken into account
   */
  SENSITIVE,
  /**
   * Non-sensitive attribute using general rules (based on value format)
   */
  NON_SENSITIVE_BY_DEFAULT,
  /**
   * Attribute is non-sensitive and it should not be taken into account when determining the sensitivity of the
   * attributes, which use the attribute as a dependency (in terms of dataflow dependencies).
   */
  NON_SENSITIVE_EXPLICITLY
}
