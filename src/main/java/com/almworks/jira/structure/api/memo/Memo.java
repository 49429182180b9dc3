package com.almworks.jira.structure.api.memo;

/**
 * A memo: a generic item of the structure that holds text and issue-like fields.
 */
public interface Memo {
}
