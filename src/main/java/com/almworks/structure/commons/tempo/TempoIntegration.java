/*
 * Bridges the app to the Tempo Accounts custom field without compile-time types. The field is
 * looked up by its type key on each call, and its values are read by getter name through
 * CommonHacks.callMethod. Changes go through IssueService validation and update as the logged-in
 * user. Accounts read from issues or set on them are remembered by ID in a concurrent map, the
 * only source getAccount answers from. When the field can't be found, reads give TempoAccount.NULL
 * and changes report an error.
 */
package com.almworks.structure.commons.tempo;

import com.almworks.structure.commons.util.CommonHacks;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugin.PluginAccessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and sets the Tempo account of issues through the Account custom field of the Tempo
 * Accounts app. Accounts are known as the field's values show them.
 */
public class TempoIntegration {
  private static final Logger logger = LoggerFactory.getLogger(TempoIntegration.class);
  public static final String ACCOUNTS_PLUGIN_KEY = "com.tempoplugin.tempo-accounts";
  public static final String ACCOUNT_FIELD_TYPE = "com.tempoplugin.tempo-accounts:accounts.customfield";

  private final PluginAccessor myPluginAccessor;
  private final CustomFieldManager myCustomFieldManager;
  private final IssueManager myIssueManager;
  private final IssueService myIssueService;
  private final JiraAuthenticationContext myAuthContext;
  /**
   * Grows as accounts are seen and is never pruned; shared across threads.
   */
  private final Map<Integer, TempoAccount> myKnownAccounts = new ConcurrentHashMap<>();

  public TempoIntegration(PluginAccessor pluginAccessor, CustomFieldManager customFieldManager, IssueManager issueManager,
    IssueService issueService, JiraAuthenticationContext authContext)
  {
    myPluginAccessor = pluginAccessor;
    myCustomFieldManager = customFieldManager;
    myIssueManager = issueManager;
    myIssueService = issueService;
    myAuthContext = authContext;
  }

  public boolean isAccountsPluginAvailable() {
    return myPluginAccessor.isPluginEnabled(ACCOUNTS_PLUGIN_KEY) && getAccountField() != null;
  }

  @Nullable
  private CustomField getAccountField() {
    return JiraFieldUtils.findCustomFieldOfType(myCustomFieldManager, ACCOUNT_FIELD_TYPE);
  }

  /**
   * @return the account with this ID, or {@link TempoAccount#NULL} if no issue has shown it
   */
  @NotNull
  public TempoAccount getAccount(int accountId) {
    return myKnownAccounts.getOrDefault(accountId, TempoAccount.NULL);
  }

  /**
   * @return the account of the issue, or {@link TempoAccount#NULL}
   */
  @NotNull
  public TempoAccount getAccountByIssueId(long issueId) {
    CustomField field = getAccountField();
    // Without the field no issue is loaded; either gap yields NULL.
    Issue issue = field == null ? null : myIssueManager.getIssueObject(issueId);
    if (issue == null) return TempoAccount.NULL;
    TempoAccount account = toAccount(field.getValue(issue));
    // Each real account read is cached, so later getAccount calls by its ID find it.
    if (!account.isNull()) myKnownAccounts.put(account.getId(), account);
    return account;
  }

  private static TempoAccount toAccount(@Nullable Object value) {
    if (value == null) return TempoAccount.NULL;
    try {
      // Any failure here, whether a missing getter, a non-number ID or an unknown status, is
      // logged and yields NULL.
      Number id = (Number) CommonHacks.callMethod(value, "getId");
      Object status = CommonHacks.callMethod(value, "getStatus");
      // The status text is upper-cased to match the enum, so "closed" gives Status.CLOSED.
      return new TempoAccount(id.intValue(), String.valueOf(CommonHacks.callMethod(value, "getKey")),
        String.valueOf(CommonHacks.callMethod(value, "getName")), TempoAccount.Status.valueOf(String.valueOf(status).toUpperCase()));
    } catch (Exception e) {
      logger.warn("cannot read Tempo account " + value, e);
      return TempoAccount.NULL;
    }
  }

  /**
   * Checks that the issue's account may be changed from one account to another.
   */
  @NotNull
  public ServiceResult validateAccountAction(@NotNull TempoAccount from, @NotNull TempoAccount to, @NotNull Issue issue) {
    SimpleErrorCollection errors = new SimpleErrorCollection();
    if (getAccountField() == null) {
      errors.addErrorMessage("Tempo account field is not available");
    } else if (to.isClosed() || to.isArchived()) {
      errors.addErrorMessage("Tempo account " + to + " is " + to.getStatus().name().toLowerCase());
    } else {
      // A usable target goes through the same IssueService check that setAccount uses.
      return validateUpdate(to, issue);
    }
    return new ServiceResultImpl(errors);
  }

  /**
   * Sets the account of the issue; {@link TempoAccount#NULL} clears it.
   */
  @NotNull
  public ServiceResult setAccount(@NotNull TempoAccount account, @NotNull Issue issue) {
    if (getAccountField() == null) {
      SimpleErrorCollection errors = new SimpleErrorCollection();
      errors.addErrorMessage("Tempo account field is not available");
      return new ServiceResultImpl(errors);
    }
    IssueService.UpdateValidationResult result = validateUpdate(account, issue);
    // An invalid result is returned as is, carrying Jira's errors, and nothing is cached or
    // changed.
    if (!result.isValid()) return result;
    // The account is cached once validation passes, before the update runs.
    if (!account.isNull()) myKnownAccounts.put(account.getId(), account);
    // The update runs as the logged-in user, reusing the validated result.
    return myIssueService.update(myAuthContext.getLoggedInUser(), result);
  }

  private IssueService.UpdateValidationResult validateUpdate(TempoAccount account, Issue issue) {
    IssueInputParameters params = myIssueService.newIssueInputParameters();
    CustomField field = getAccountField();
    if (field != null) {
      // NULL sends an empty value list, which clears the field; any other account sends its ID as
      // text, e.g. "17" for ID 17.
      params.addCustomFieldValue(field.getId(), account.isNull() ? new String[0] : new String[] {String.valueOf(account.getId())});
    }
    return myIssueService.validateUpdate(myAuthContext.getLoggedInUser(), issue.getId(), params);
  }
}
