/*
 * Provides the DONE attribute for issues using one of two rules, chosen when the provider is
 * constructed. A dark feature flag picks the rule: with it on, an issue is done when it has any
 * resolution; otherwise, it is done when its status category key is "done". Only the chosen loader
 * is registered.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.IssueAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.SimpleStatus;
import com.atlassian.jira.issue.status.Status;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DoneProvider extends SimpleAttributeProvider {
  public DoneProvider() {
    final AttributeLoader<?> loader;
    // The flag is read once here, so later changes to it do not affect this instance.
    if (DarkFeatures.getBoolean("structure.doneAttribute.byResolution")) {
      loader = new ResolvedByResolutionLoader();
    } else {
      loader = new ResolvedByStatusCategoryLoader();
    }
    registerLoader(loader);
  }

  private static class ResolvedByResolutionLoader extends IssueAttributeLoader<Boolean> {
    ResolvedByResolutionLoader() {
      super(CoreAttributeSpecs.DONE);
    }

    @Nullable
    @Override
    protected AttributeValue<Boolean> getValue(@NotNull Issue issue, @NotNull ItemAttributeContext context) {
      // Any non-null resolution counts as done, whatever resolution it is.
      return AttributeValue.of(issue.getResolution() != null);
    }
  }

  private static class ResolvedByStatusCategoryLoader extends IssueAttributeLoader<Boolean> {
    ResolvedByStatusCategoryLoader() {
      super(CoreAttributeSpecs.DONE);
    }

    @Nullable
    @Override
    protected AttributeValue<Boolean> getValue(@NotNull Issue issue, @NotNull ItemAttributeContext context) {
      final Status status = issue.getStatus();
      // A missing status, simple status or category leaves the value false rather than undefined,
      // so every issue gets a defined Boolean.
      boolean isStatusCategoryDone = false;
      if (status != null) {
        final SimpleStatus simpleStatus = status.getSimpleStatus();
        if (simpleStatus != null && simpleStatus.getStatusCategory() != null) {
          // Comparing from the constant side means a null category key gives false instead of
          // throwing.
          isStatusCategoryDone = "done".equals(simpleStatus.getStatusCategory().getKey());
        }
      }
      return AttributeValue.of(isStatusCategoryDone);
    }
  }
}
