package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.attribute.process.AttributeProcessException;

/**
 * Thrown to restart loading. Load process shall catch this and restart the operation.
 */
public class AttributeLoadingNeedsRestartException extends AttributeProcessException {
}
