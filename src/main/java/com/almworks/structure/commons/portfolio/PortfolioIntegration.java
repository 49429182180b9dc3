/*
 * Finds the custom field of the parent-link type and uses it to read an issue's parent ID and to
 * change it through the host's issue service. A change is made in two steps. validateSetParent
 * checks the edit as the logged-in user and keeps the validation, and setParent applies only that
 * kept validation. Values of the other app's field types are read by calling their methods by
 * name, so no compile-time type of that app is used here.
 */
package com.almworks.structure.commons.portfolio;

import com.almworks.structure.commons.util.CommonHacks;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugin.PluginAccessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and sets the parent of issues through the Parent Link custom field of the Portfolio
 * (Advanced Roadmaps) app.
 */
public class PortfolioIntegration {
  private static final Logger logger = LoggerFactory.getLogger(PortfolioIntegration.class);
  public static final String PLUGIN_KEY = "com.radiantminds.roadmaps-jira";
  public static final String PARENT_FIELD_TYPE = "com.atlassian.jpo:jpo-custom-field-parent";

  private final PluginAccessor myPluginAccessor;
  private final CustomFieldManager myCustomFieldManager;
  private final IssueManager myIssueManager;
  private final IssueService myIssueService;
  private final JiraAuthenticationContext myAuthContext;

  public PortfolioIntegration(PluginAccessor pluginAccessor, CustomFieldManager customFieldManager, IssueManager issueManager,
    IssueService issueService, JiraAuthenticationContext authContext)
  {
    myPluginAccessor = pluginAccessor;
    myCustomFieldManager = customFieldManager;
    myIssueManager = issueManager;
    myIssueService = issueService;
    myAuthContext = authContext;
  }

  /**
   * A team of the app, as a field value shows it.
   */
  public static class Team {
    private final String myTitle;

    private Team(String title) {
      myTitle = title;
    }

    /**
     * @return the team that the app's field value stands for, or null if the value isn't one
     */
    @Nullable
    public static Team fromPortfolioTeam(@Nullable Object value) {
      if (value == null) return null;
      try {
        // The title is read by calling getTitle by name. Any failure, such as a value with no such
        // method, gives null, and a null title becomes the text "null".
        return new Team(String.valueOf(CommonHacks.callMethod(value, "getTitle")));
      } catch (Exception e) {
        return null;
      }
    }

    public String getTitle() {
      return myTitle;
    }
  }

  /**
   * The outcome of checking or making a change of parent.
   */
  public static class SetParentResult {
    private final ErrorCollection myErrors;
    private final IssueService.UpdateValidationResult myValidation;

    /**
     * Within this class, a non-null validation comes only from validateUpdate.
     */
    SetParentResult(ErrorCollection errors, @Nullable IssueService.UpdateValidationResult validation) {
      myErrors = errors;
      myValidation = validation;
    }

    public boolean isValid() {
      return !myErrors.hasAnyErrors();
    }

    public ErrorCollection getErrorCollection() {
      return myErrors;
    }
  }

  public boolean isPortfolioAvailable() {
    // The && skips the field lookup when the plug-in is off; both the plug-in and a field of that
    // type must be present.
    return myPluginAccessor.isPluginEnabled(PLUGIN_KEY) && getParentField() != null;
  }

  @Nullable
  private CustomField getParentField() {
    return JiraFieldUtils.findCustomFieldOfType(myCustomFieldManager, PARENT_FIELD_TYPE);
  }

  /**
   * @return the ID of the issue's parent, or 0
   */
  public long getParent(long issueId) {
    CustomField field = getParentField();
    // A missing field or an unknown issue ID gives no value, and so 0.
    Issue issue = field == null ? null : myIssueManager.getIssueObject(issueId);
    Object value = issue == null ? null : field.getValue(issue);
    if (value == null) return 0;
    try {
      // The value may be the ID itself or an object whose getId is called by name. An ID that is
      // not a number, such as a null from getId, gives 0.
      Object id = value instanceof Number ? value : CommonHacks.callMethod(value, "getId");
      return id instanceof Number ? ((Number) id).longValue() : 0;
    } catch (Exception e) {
      logger.warn("cannot read the parent of issue " + issueId, e);
      return 0;
    }
  }

  /**
   * Checks that the child may be given this parent; a null parent removes the parent.
   */
  @NotNull
  public SetParentResult validateSetParent(@Nullable Issue parent, @NotNull Issue child) {
    CustomField field = getParentField();
    if (field == null) {
      SimpleErrorCollection errors = new SimpleErrorCollection();
      errors.addErrorMessage("Parent Link field is not available");
      return new SetParentResult(errors, null);
    }
    IssueInputParameters params = myIssueService.newIssueInputParameters();
    // The parent is named by its key; an empty array clears the field.
    params.addCustomFieldValue(field.getId(), parent == null ? new String[0] : new String[] {parent.getKey()});
    // Validation runs as the logged-in user, so that user's rights decide whether the edit is
    // allowed.
    IssueService.UpdateValidationResult validation = myIssueService.validateUpdate(myAuthContext.getLoggedInUser(), child.getId(), params);
    return new SetParentResult(validation.getErrorCollection(), validation);
  }

  /**
   * Makes the change that {@link #validateSetParent} checked.
   */
  @NotNull
  public SetParentResult setParent(@NotNull SetParentResult validated) {
    // A failed or already applied result comes back unchanged, so its errors reach the caller and
    // a result can't be applied twice.
    if (!validated.isValid() || validated.myValidation == null) return validated;
    // The new result carries the update's errors and no validation.
    return new SetParentResult(myIssueService.update(myAuthContext.getLoggedInUser(), validated.myValidation).getErrorCollection(), null);
  }
}
