package com.almworks.jira.structure.api.agile;

/**
 * A sprint of the agile boards, as the plug-in's fields give it out.
 */
public interface Sprint {
}
