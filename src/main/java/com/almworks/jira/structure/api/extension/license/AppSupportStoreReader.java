package com.almworks.jira.structure.api.extension.license;

/**
 * Reads the support information that the vendor's other apps publish for this plug-in.
 */
public interface AppSupportStoreReader {
}
