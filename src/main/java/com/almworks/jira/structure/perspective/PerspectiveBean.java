/*
 * Immutable value pairing a perspective id with its non-empty spec string; equality, hashing and
 * toString use both fields.
 */
package com.almworks.jira.structure.perspective;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;

public class PerspectiveBean {
  private final long myId;
  private final String mySpec;

  /**
   * Throws IllegalArgumentException for a null or empty spec, so every instance holds a non-empty
   * spec.
   */
  public PerspectiveBean(long id, @NotNull String spec) {
    if (StringUtils.isEmpty(spec)) throw new IllegalArgumentException("empty spec");
    myId = id;
    mySpec = spec;
  }

  public long getId() {
    return myId;
  }

  @NotNull
  public String getSpec() {
    return mySpec;
  }

  /**
   * Also requires a positive id, so an id of 0 is invalid even when the spec is present.
   */
  public boolean isValid() {
    return myId > 0L && isValid(mySpec);
  }

  /**
   * True only for a non-null, non-empty string; a spec of blanks still counts as valid here.
   */
  public static boolean isValid(String spec) {
    return org.apache.commons.lang.StringUtils.isNotEmpty(spec);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PerspectiveBean that = (PerspectiveBean) o;
    return new EqualsBuilder()
      .append(myId, that.myId)
      .append(mySpec, that.mySpec)
      .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder()
      .append(myId)
      .append(mySpec)
      .toHashCode();
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this)
      .append("myId", myId)
      .append("mySpec", mySpec)
      .toString();
  }
}
