/*
 * A closed set of weighting choices: the singletons allEqual and time, plus Field instances that
 * carry a field id. The private constructor limits subclasses to these, so callers compare the
 * singletons by identity and detect Field with instanceof.
 */
package com.almworks.jira.structure.extension.attribute.progress;

import org.jetbrains.annotations.NotNull;

public abstract class WeightBy {
  private WeightBy() { }

  public static final WeightBy allEqual = new WeightBy() {
    @Override
    public String toString() {
      return "WeightBy:allEqual";
    }
  };

  public static final WeightBy time = new WeightBy() {
    @Override
    public String toString() {
      return "WeightBy:time";
    }
  };

  public static WeightBy field(@NotNull String fieldId) {
    return new Field(fieldId);
  }

  /**
   * Field does not override equals, so two instances with the same id are distinct objects;
   * compare them by getFieldId.
   */
  public static final class Field extends WeightBy {
    @NotNull
    private final String fieldId;

    @NotNull
    public String getFieldId() {
      return fieldId;
    }

    private Field(@NotNull String fieldId) {
      this.fieldId = fieldId;
    }

    @Override
    public String toString() {
      return "WeightBy:field:" + fieldId;
    }
  }
}
