// Stand-in for the Jira host API: the owner whose data is transferred and the new owner, as handed to the handlers.
package com.atlassian.jira.user.anonymize;

public class OwnershipTransferParameter {
  private final String myCurrentUserKey;
  private final String myTransferToUserKey;

  public OwnershipTransferParameter(String currentUserKey, String transferToUserKey) {
    myCurrentUserKey = currentUserKey;
    myTransferToUserKey = transferToUserKey;
  }

  public String getCurrentUserKey() {
    return myCurrentUserKey;
  }

  public String getTransferToUserKey() {
    return myTransferToUserKey;
  }
}
