/*
 * Each step has a fixed numeric id from 1 to 5, and next() moves along the chain in declaration
 * order.
 */
package com.almworks.jira.structure.copy;

/**
 * Steps of copying an existing structure into a new one.
 */
public enum CopyStep {
  INITIAL(1),
  VALIDATE_INPUT(2),
  VALIDATE_ISSUES(3),
  CLONE_ISSUES(4),
  COPY_STRUCTURE(5);

  private final int myId;

  CopyStep(int id) {
    myId = id;
  }

  public int getId() {
    return myId;
  }

  /**
   * COPY_STRUCTURE has no successor, so next() returns null for it and callers must check for
   * that.
   */
  public CopyStep next() {
    switch (this) {
      case INITIAL: return VALIDATE_INPUT;
      case VALIDATE_INPUT: return VALIDATE_ISSUES;
      case VALIDATE_ISSUES: return CLONE_ISSUES;
      case CLONE_ISSUES: return COPY_STRUCTURE;
      default: return null;
    }
  }

  public boolean isInitial() {
    return this == INITIAL;
  }

  public boolean isValidateInput() {
    return this == VALIDATE_INPUT;
  }

  public boolean isValidateIssues() {
    return this == VALIDATE_ISSUES;
  }

  public boolean isCloneIssues() {
    return this == CLONE_ISSUES;
  }

  public boolean isCopyStructure() {
    return this == COPY_STRUCTURE;
  }
}
