package com.almworks.jira.structure.license;

import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader;

/**
 * Reads no support information: nothing in this build publishes any. It only lets the licence
 * manager be created and has no part in any licence check.
 */
public class AppSupportStoreReaderImpl implements AppSupportStoreReader {
}
