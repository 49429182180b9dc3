/*
 * Sets number, boolean, duration and time as the default non-sensitive value formats, and supplies
 * the strategy that assigns sensitivity to each attribute spec.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.ValueFormat;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface AttributeSensitivityManager {
  Set<ValueFormat> STANDARD_NON_SENSITIVE_FORMATS =
      Collections.unmodifiableSet(new HashSet<>(Arrays.asList(ValueFormat.NUMBER, ValueFormat.BOOLEAN, ValueFormat.DURATION, ValueFormat.TIME)));

  @NotNull
  AttributeSensitivityStrategy getStrategy();
}
