/*
 * Supplies numeric ids for new perspective rows.
 */
package com.almworks.jira.structure.perspective;

/**
 * Callers may retry with another value when an id is already taken.
 */
public interface IdGenerator {
  long nextId();
}
