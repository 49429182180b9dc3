// Stand-in for the Jira host API: handler module that gives a plug-in's data of an anonymized user to another user (declaration only).
package com.atlassian.jira.user.anonymize;

public interface OwnershipTransferHandler extends AnonymizationHandler<OwnershipTransferParameter> {
}
