/*
 * Immutable record of what one generator did during an action: the row id, the generator kind, the
 * action kind and the outcome. Besides the plain constructor, the of factory decodes both kinds
 * from single-character codes through two private lookup switches.
 */
package com.almworks.jira.structure.forest.action;

import org.jetbrains.annotations.NotNull;

public class GeneratorAction {
  private final long myRowId;
  @NotNull
  private final GeneratorType myType;
  @NotNull
  private final ActionType myActionType;
  @NotNull
  private final Outcome myOutcome;

  public GeneratorAction(long rowId, @NotNull GeneratorType type, @NotNull ActionType actionType, @NotNull Outcome outcome) {
    myRowId = rowId;
    myType = type;
    myActionType = actionType;
    myOutcome = outcome;
  }

  public long getRowId() {
    return myRowId;
  }

  @NotNull
  public GeneratorType getType() {
    return myType;
  }

  @NotNull
  public ActionType getActionType() {
    return myActionType;
  }

  @NotNull
  public Outcome getOutcome() {
    return myOutcome;
  }

  @NotNull
  public static GeneratorAction of(long rowId, char generatorTypeChar, char actionTypeChar, @NotNull Outcome outcome) {
    return new GeneratorAction(rowId, getGeneratorType(generatorTypeChar), getActionType(actionTypeChar), outcome);
  }

  @NotNull
  private static GeneratorType getGeneratorType(char c) {
    switch (c) {
    case 'E':
      return GeneratorType.EXTENDER;
    case 'F':
      return GeneratorType.FILTER;
    case 'G':
      return GeneratorType.GROUPER;
    case 'I':
      return GeneratorType.INSERTER;
    case 'J':
      return GeneratorType.ADJUSTMENT;
    case 'S':
      return GeneratorType.SORTER;
    default:
      throw new IllegalArgumentException("Unknown generator type char: " + c);
    }
  }

  @NotNull
  private static ActionType getActionType(char c) {
    switch (c) {
    case 'A':
      return ActionType.ADD;
    case 'C':
      return ActionType.COPY;
    case 'M':
      return ActionType.MOVE;
    case 'O':
      return ActionType.REORDER;
    case 'R':
      return ActionType.REMOVE;
    default:
      throw new IllegalArgumentException("Unknown update type char: " + c);
    }
  }

  public enum GeneratorType {
    INSERTER, EXTENDER, GROUPER, SORTER, FILTER, ADJUSTMENT
  }

  public enum ActionType {
    ADD, COPY, MOVE, REORDER, REMOVE
  }
}
