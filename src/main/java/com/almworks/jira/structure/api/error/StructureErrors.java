/*
 * Each constant pairs a fixed numeric code with a category. StructureError's default methods use a
 * constant to start a StructureException. The CodeRange annotation declares the codes this enum
 * may use.
 */
package com.almworks.jira.structure.api.error;

import org.jetbrains.annotations.NotNull;

/**
 * Codes from 1000 to 1999.
 */
@StructureError.CodeRange(from = 1000, to = 1999)
public enum StructureErrors implements StructureError {
  /**
   * Codes run consecutively from 1000 upward. A new constant should take the next free code inside
   * the declared range, with a category that matches the kind of failure.
   */
  GENERIC_ERROR(1000, StructureErrorCategory.GENERAL),
  INVALID_PARAMETER(1001, StructureErrorCategory.INVALID_INPUT),
  STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE(1002, StructureErrorCategory.NOT_FOUND),
  ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE(1003, StructureErrorCategory.NOT_FOUND),
  SAVED_COLUMN_NOT_EXISTS_OR_NOT_ACCESSIBLE(1004, StructureErrorCategory.NOT_FOUND),
  PERSPECTIVE_CREATION_DENIED(1005, StructureErrorCategory.NO_PERMISSION),
  ITEM_EDIT_DENIED(1006, StructureErrorCategory.NO_PERMISSION),
  CREATE_ITEM_FAILED(1007, StructureErrorCategory.GENERAL),
  UPDATE_ITEM_FAILED(1008, StructureErrorCategory.GENERAL),
  UNSUPPORTED_FOREST_SOURCE_OPERATION(1009, StructureErrorCategory.INVALID_INPUT),
  FOREST_SOURCE_ACTION_FAILED(1010, StructureErrorCategory.GENERAL),
  AUTOMATION_FAILED(1011, StructureErrorCategory.GENERAL);

  private final int myCode;
  private final StructureErrorCategory myCategory;

  StructureErrors(int code, StructureErrorCategory category) {
    myCode = code;
    myCategory = category;
  }

  @Override
  public int getCode() {
    return myCode;
  }

  @NotNull
  @Override
  public StructureErrorCategory getCategory() {
    return myCategory;
  }

  @Override
  public String toString() {
    // Appends the code to the constant name, so INVALID_PARAMETER prints as
    // INVALID_PARAMETER[1001]. StructureException.getMessage() starts with this text.
    return super.toString() + "[" + myCode + "]";
  }
}
