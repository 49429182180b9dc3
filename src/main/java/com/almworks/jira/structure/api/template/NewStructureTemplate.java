package com.almworks.jira.structure.api.template;

/**
 * An extension that offers a way to create a new structure.
 */
public interface NewStructureTemplate {
}
