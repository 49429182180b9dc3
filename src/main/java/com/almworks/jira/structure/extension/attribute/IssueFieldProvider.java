/*
 * Registers a fixed set of issue attribute loaders when the provider is constructed. Issue type,
 * priority, project, status and the three user fields are read from the issue and carry a trail to
 * the item they refer to. Votes, watches and the issue id are read directly. The project, issue
 * type and status ids are derived from the already loaded object attributes rather than from the
 * issue.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.atlassian.jira.issue.Issue;

import java.util.function.Function;

public class IssueFieldProvider extends SimpleAttributeProvider {
    public IssueFieldProvider() {
    // Each value is paired with the identity function for its kind, e.g. a status value goes
    // through CoreIdentities::status.
    registerLoader(issueAttributeLoader(CoreAttributeSpecs.ISSUETYPE, JiraFunc.ISSUE_ISSUETYPE, CoreIdentities::issueType));
    registerLoader(issueAttributeLoader(CoreAttributeSpecs.PRIORITY, JiraFunc.ISSUE_PRIORITY, CoreIdentities::priority));
    registerLoader(issueAttributeLoader(CoreAttributeSpecs.PROJECT, JiraFunc.ISSUE_PROJECT, CoreIdentities::project));
    registerLoader(issueAttributeLoader(CoreAttributeSpecs.STATUS, JiraFunc.ISSUE_STATUS, CoreIdentities::status));
    // Assignee, reporter and creator share CoreIdentities::user, because all three values are
    // users.
    registerLoader(issueAttributeLoader(CoreAttributeSpecs.ASSIGNEE, JiraFunc.ISSUE_ASSIGNEE, CoreIdentities::user));
    registerLoader(issueAttributeLoader(CoreAttributeSpecs.REPORTER, JiraFunc.ISSUE_REPORTER, CoreIdentities::user));
    registerLoader(issueAttributeLoader(CoreAttributeSpecs.CREATOR, JiraFunc.ISSUE_CREATOR, CoreIdentities::user));

    registerLoader(AttributeLoaders.issueLoader(CoreAttributeSpecs.VOTES)
        .valueFunction(JiraFunc.ISSUE_VOTES).build());
    registerLoader(AttributeLoaders.issueLoader(CoreAttributeSpecs.WATCHES)
        .valueFunction(JiraFunc.ISSUE_WATCHES).build());

    // The numeric issue id is turned into a String with String::valueOf.
    registerLoader(AttributeLoaders.issueLoader(CoreAttributeSpecs.ID)
        .valueFunction(JiraFunc.ISSUE_ID.andThen(String::valueOf)).build());

    // Derived loaders take the PROJECT value as input, so the project id is computed from the
    // loaded project, not by reading the issue again.
    registerLoader(AttributeLoaders.derivedLoader(CoreAttributeSpecs.PROJECT_ID, CoreAttributeSpecs.PROJECT)
        .valueFunction(JiraFunc.PROJECT_ID.andThen(String::valueOf)).build());
    // Issue type and status both use ISSUECONSTANT_ID, since both values are issue constants.
    registerLoader(AttributeLoaders.derivedLoader(CoreAttributeSpecs.ISSUETYPE_ID, CoreAttributeSpecs.ISSUETYPE)
        .valueFunction(JiraFunc.ISSUECONSTANT_ID).build());
    registerLoader(AttributeLoaders.derivedLoader(CoreAttributeSpecs.STATUS_ID, CoreAttributeSpecs.STATUS)
        .valueFunction(JiraFunc.ISSUECONSTANT_ID).build());
  }

  /**
   * Builds an issue loader that also records a value trail, mapping the loaded value to an
   * ItemIdentity through trailFunction.
   */
  private static <T> AttributeLoader<T> issueAttributeLoader(AttributeSpec<T> spec,
      Function<Issue, T> valueFunction, Function<T, ItemIdentity> trailFunction)
  {
    return AttributeLoaders.issueLoader(spec)
        .valueFunction(valueFunction)
        .valueTrail(trailFunction)
        .build();
  }
}
