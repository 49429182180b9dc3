package com.almworks.jira.structure.api.attribute.loader;

/**
 * Calculates a row's value from the rows that come before it in the forest.
 */
public interface ScanningAttributeLoader<T> extends RowAttributeLoader<T> {
}
