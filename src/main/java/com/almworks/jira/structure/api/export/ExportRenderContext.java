package com.almworks.jira.structure.api.export;

/**
 * The context of rendering the cells of an export.
 */
public interface ExportRenderContext extends ExportRequestContext {
}
