/*
 * Drives the status effect provider obtained from ExtensionService. Each effect is built for an
 * issue and a target status, resolved into an EffectResponse, and applied as admin; the issue is
 * then reloaded to check its status and resolution. The first transition passes no resolution and
 * expects none. The second passes a resolution id through RESOLUTION_PARAM and expects both the
 * resolution and a resolution date.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.EffectResponse;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import org.junit.Test;

import static host.RunningHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class StatusEffectProviderTest {
  @Test
  public void statusEffectTransitionsTheIssueWithTheResolutionIfGiven() {
    long id = createIssue(null, "summary", "status effect");
    apply(new StoredEffect.Builder(CoreEffects.setIssueStatus(issue(id), component(ConstantsManager.class).getStatus("3"))));
    // issue(id) reloads from IssueManager on every call, so each assertion sees the state after
    // apply rather than a stale object.
    assertEquals("In Progress", issue(id).getStatus().getName());
    assertNull(issue(id).getResolution());
    apply(new StoredEffect.Builder(CoreEffects.setIssueStatus(issue(id), component(ConstantsManager.class).getStatus("10001")))
      .setParameter(StatusEffectProvider.RESOLUTION_PARAM, "10001"));
    // Status name and resolution name are joined into one string, so a single assertion checks
    // both.
    assertEquals("Done Won't Do", issue(id).getStatus().getName() + " " + issue(id).getResolution().getName());
    assertNotNull(issue(id).getResolutionDate());
  }

  /**
   * Resolves and applies one effect as admin; a resolve error fails the test with the error text
   * as message, and a checked exception from apply is rethrown unchecked because the callback
   * cannot throw.
   */
  private static void apply(StoredEffect.Builder effect) {
    asUser("admin", () -> {
      EffectResponse response = component(ExtensionService.class).getStructureEffectProviders().getEffectProvider(CoreEffects.STATUS_PROVIDER)
        .resolve(effect.build());
      assertNull(String.valueOf(response.getError()), response.getError());
      try {
        response.getEffect().apply();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
  }

  private static Issue issue(long id) {
    return component(IssueManager.class).getIssueObject(id);
  }
}
