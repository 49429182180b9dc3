/*
 * Lists internal Structure errors, each pairing a numeric code with a StructureErrorCategory that
 * classifies it. The CodeRange annotation reserves 6000 to 6099 for this enum, and the constants
 * use 6001 to 6017 in order. The constructor rejects a null category, and toString appends the
 * code to the constant name.
 */
package com.almworks.jira.structure.error;

import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureErrorCategory;

/**
 * Codes from 6000 to 6099.
 */
@SuppressWarnings("unused")
@StructureError.CodeRange(from = 6000, to = 6099)
public enum InternalErrors implements StructureError {
  /**
   * Codes are assigned consecutively from 6001; no constant uses 6000, and codes after 6017 up to
   * 6099 are still free within the declared range.
   */
  JIRA_DATA_ACCESS_EXCEPTION(6001, StructureErrorCategory.INTERNAL),
  SEARCH_ERROR(6002, StructureErrorCategory.INTERNAL),
  INVALID_JQL(6003, StructureErrorCategory.INVALID_INPUT),
  INACCESSIBLE_FILTER(6004, StructureErrorCategory.NOT_FOUND),
  INVALID_SJQL(6005, StructureErrorCategory.INVALID_INPUT),
  PERMISSION_RULE_APPLICATION_FORMS_CYCLE(6006, StructureErrorCategory.INVALID_INPUT),
  APPLY_RULE_NOT_APPLICABLE(6007, StructureErrorCategory.INVALID_INPUT),
  ACTING_USER_NOT_FOUND(6008, StructureErrorCategory.NO_PERMISSION),
  CAPABILITY_NOT_SUPPORTED_BY_MODULE(6009, StructureErrorCategory.GENERAL),
  GROUP_NOT_EXISTS_OR_INACCESSIBLE(6010, StructureErrorCategory.NOT_FOUND),
  PROJECT_NOT_EXISTS_OR_INACCESSIBLE(6011, StructureErrorCategory.NOT_FOUND),
  PROJECT_ROLE_NOT_EXISTS_OR_INACCESSIBLE(6012, StructureErrorCategory.NOT_FOUND),
  USER_NOT_EXISTS_OR_INACCESIBLE(6013, StructureErrorCategory.NOT_FOUND),
  CONCURRENT_UPDATE_FAILED(6014, StructureErrorCategory.INTERNAL),
  INVALID_EXPR(6015, StructureErrorCategory.INVALID_INPUT),
  ATTRIBUTE_LOADER_PROBLEM(6016, StructureErrorCategory.INTERNAL),
  ENTITY_NOT_EXISTS_OR_INACCESSIBLE(6017, StructureErrorCategory.NOT_FOUND)
  ;

  private final int myCode;
  private final StructureErrorCategory myCategory;

  /**
   * Throwing here fails the enum's class initialisation, so a constant declared without a category
   * makes the whole enum unusable at load time.
   */
  InternalErrors(int code, StructureErrorCategory category) {
    if (category == null) throw new IllegalArgumentException("category must not be null");
    myCode = code;
    myCategory = category;
  }

  @Override
  public int getCode() {
    return myCode;
  }

  @Override
  public StructureErrorCategory getCategory() {
    return myCategory;
  }

  @Override
  public String toString() {
    // Enum's own toString gives the constant name, so INVALID_JQL prints as "INVALID_JQL[6003]".
    return super.toString() + "[" + myCode + "]";
  }

}
