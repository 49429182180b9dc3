package com.almworks.jira.structure.api.settings;

/**
 * How strictly attribute values are hidden from users who may not see all the items they are
 * computed from.
 */
public enum AttributeSensitivityMode {
  /** Values of sensitive attributes are hidden where they depend on items the user may not see. */
  STANDARD,
  /** Like STANDARD, with more attributes counted as sensitive. */
  STRICT,
  /** No attribute is counted as sensitive. */
  PERMISSIVE;

  /** @return the code of the mode in REST data, read back with {@link #valueOf} */
  public String getCode() {
    return name();
  }
}
