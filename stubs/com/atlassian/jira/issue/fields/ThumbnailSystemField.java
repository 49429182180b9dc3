// Stand-in for the Jira host API: the system field of attachment thumbnails (declaration only).
package com.atlassian.jira.issue.fields;

public abstract class ThumbnailSystemField implements NavigableField {
}
