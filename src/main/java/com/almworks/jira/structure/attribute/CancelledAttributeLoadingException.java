package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.attribute.process.AttributeProcessException;

/**
 * An exception marking that the process of loading attribute(s) was cancelled.
 */
public class CancelledAttributeLoadingException extends AttributeProcessException {
}
