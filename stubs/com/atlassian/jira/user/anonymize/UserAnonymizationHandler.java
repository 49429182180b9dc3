// Stand-in for the Jira host API: handler module that deletes or anonymizes a plug-in's data of an anonymized user (declaration only).
package com.atlassian.jira.user.anonymize;

public interface UserAnonymizationHandler extends AnonymizationHandler<UserAnonymizationParameter> {
}
