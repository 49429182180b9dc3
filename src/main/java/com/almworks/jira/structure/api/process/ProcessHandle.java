package com.almworks.jira.structure.api.process;

/**
 * Full access to a process.
 */
public interface ProcessHandle extends ProcessInfo, ProcessFeedback, ProcessUIController {
}
