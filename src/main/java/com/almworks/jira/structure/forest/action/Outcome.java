/*
 * Result values held by each GeneratorAction: NONE, BLOCKED or HANDLED.
 */
package com.almworks.jira.structure.forest.action;

public enum Outcome {
  NONE, BLOCKED, HANDLED
}
