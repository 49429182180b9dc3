package com.almworks.jira.structure.attribute.process;

/**
 * Base of the checked exceptions that stop an attribute loading process, such as a cancellation or
 * a restart request.
 */
public class AttributeProcessException extends Exception {
}
