/*
 * Tests the structure workflow validator against the shared booted host. The factory turns
 * submitted form arrays into descriptor arguments, and the checker validates issues with those
 * arguments, both directly and through the host's issue service on a real transition. The
 * factory's Velocity templates then render the same arguments. Each test creates its own
 * structure, because all tests share one host and its data.
 */
package com.almworks.jira.structure.workflow;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.template.TemplateSources;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import host.RunningHost;
import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class StructureWorkflowCheckerTest {
  @Test
  public void validatorLetsOnlyMatchingRowsPass() {
    long id = RunningHost.createStructure("admin");
    // WEB-1 is at the top, WEB-2 is its child and WEB-4 is WEB-2's child, so WEB-4 is the only
    // leaf of this structure.
    RunningHost.addIssues("admin", id, "WEB-1", ">WEB-2", ">>WEB-4");
    StructureWorkflowValidatorFactory factory = (StructureWorkflowValidatorFactory) RunningHost.component(PluginAccessor.class)
      .getPluginModule("com.almworks.jira.structure:structure-workflow-validator").getModule();
    Map<String, Object> form = new HashMap<>();
    // Values arrive as string arrays, the way a submitted form gives them, and getDescriptorParams
    // turns them into the arguments the checker reads.
    form.put("structureType", new String[] {"manual"});
    form.put("structureId", new String[] {String.valueOf(id)});
    form.put("queryString", new String[] {"leaf"});
    Map<String, ?> args = factory.getDescriptorParams(form);
    StructureWorkflowChecker checker = RunningHost.host().create(StructureWorkflowChecker.class);
    RunningHost.asUser("admin", () -> {
      // An empty string means validate returned without throwing.
      assertEquals("", validate(checker, "WEB-4", args));
      // WEB-2 has a child, so it fails, and the message names the query.
      assertTrue(validate(checker, "WEB-2", args).contains("leaf"));
      // an issue outside the structure passes only if allowed
      assertTrue(validate(checker, "WEB-9", args).contains("leaf"));
      // passesCondition takes plain string arguments, and allowUnstructured set to "true" lets
      // WEB-9 pass even though it is not in the structure.
      assertTrue(checker.passesCondition(Collections.singletonMap("issue", issue("WEB-9")),
        Map.of("structureType", "manual", "structureId", String.valueOf(id), "allowUnstructured", "true"), null));
    });
    // This query is rejected while the arguments are built, before anything is stored.
    form.put("queryString", new String[] {"child of"});
    try {
      factory.getDescriptorParams(form);
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void transitionRunsTheValidatorOfTheDataFile() {
    // the sample data's Done transition lets only leaves of the project's default structure pass; the statistics count it
    Map<String, Double> statistics = RunningHost.component(StructureWorkflowStatisticsSource.class).getStatistics();
    assertEquals(1.0, statistics.get("wf.installed.validators"), 0);
    assertEquals(1.0, statistics.get("wf.installed.structureType.default"), 0);
    // With a null parent, createIssue makes an OPS task rather than a sub-task.
    long parent = RunningHost.createIssue(null, "summary", "validated parent");
    long child = RunningHost.createIssue(null, "summary", "validated child");
    long id = RunningHost.createStructure("admin");
    // The parent sits at the top with the child under it, so only the child is a leaf.
    RunningHost.addIssues("admin", id, key(parent), ">" + key(child));
    Project ops = RunningHost.component(ProjectManager.class).getProjectObj(10001L);
    StructureConfiguration configuration = RunningHost.component(StructurePluginHelper.class).getConfiguration();
    // The validator reads the project's default structure, so the new structure must become the
    // default for project 10001.
    configuration.setDefaultStructureId(ops, id);
    try {
      // The parent has a child, so the transition is refused with the query in the message, and
      // the status stays unchanged.
      assertTrue(transitionToDone(parent).getErrorMessages().toString().contains("leaf"));
      assertEquals("To Do", issue(key(parent)).getStatus().getName());
      assertFalse(transitionToDone(child).hasAnyErrors());
      assertEquals("Done", issue(key(child)).getStatus().getName());
    } finally {
      // Clearing the default in finally means later tests on the shared host see no default
      // structure, even if an assertion fails.
      configuration.setDefaultStructureId(ops, null);
    }
  }

  /**
   * Runs transition 31 as admin; the one-element array carries the result out of the lambda, whose
   * captured locals must be effectively final.
   */
  private static ErrorCollection transitionToDone(long issueId) {
    IssueService service = RunningHost.component(IssueService.class);
    ErrorCollection[] errors = {null};
    RunningHost.asUser("admin", () -> {
      ApplicationUser admin = RunningHost.component(JiraAuthenticationContext.class).getLoggedInUser();
      errors[0] = service.transition(admin, service.validateTransition(admin, issueId, 31, service.newIssueInputParameters())).getErrorCollection();
    });
    return errors[0];
  }

  private static String key(long issueId) {
    return RunningHost.component(IssueManager.class).getIssueObject(issueId).getKey();
  }

  @Test
  public void validatorViewsShowTheArguments() {
    long id = RunningHost.createStructure("admin");
    ModuleDescriptor<?> module = RunningHost.component(PluginAccessor.class).getPluginModule("com.almworks.jira.structure:structure-workflow-validator");
    Map<String, Object> form = new HashMap<>();
    form.put("structureType", new String[] {"manual"});
    form.put("structureId", new String[] {String.valueOf(id)});
    // The quotes and "<" check that the templates escape the query as &quot; and &lt;.
    form.put("queryString", new String[] {"leaf and [summary ~ \"a<b\"]"});
    ValidatorDescriptor validator = new ValidatorDescriptor();
    validator.getArgs().putAll(((StructureWorkflowValidatorFactory) module.getModule()).getDescriptorParams(form));
    RunningHost.asUser("admin", () -> {
      String edit = html(module, "edit-parameters", validator);
      // The edit view must preselect the stored type and structure option (names start with "s-",
      // as structureBean sets) and escape the query in the input's value.
      assertTrue(edit, edit.contains("value=\"manual\" checked") && edit.contains("<option value=\"" + id + "\" selected>s-")
        && edit.contains("value=\"leaf and [summary ~ &quot;a&lt;b&quot;]\""));
      // With no descriptor, the input view checks "containing" by default.
      assertTrue(html(module, "input-parameters", null).contains("value=\"containing\" checked"));
      String view = html(module, "view", validator).trim();
      assertTrue(view, view.startsWith("The issue must be in structure <b>s-") && view.endsWith("</b>, at a row that matches <b>leaf and [summary ~ &quot;a&lt;b&quot;]</b>."));
    });
  }

  /** The module's view of the descriptor, rendered as the host renders it. */
  private static String html(ModuleDescriptor<?> module, String resourceName, ValidatorDescriptor descriptor) {
    Map<String, ?> params = ((StructureWorkflowValidatorFactory) module.getModule()).getVelocityParams(resourceName, descriptor);
    Map<String, Object> all = RunningHost.component(VelocityRequestContextFactory.class)
      .getDefaultVelocityParams(new HashMap<>(params), RunningHost.component(JiraAuthenticationContext.class));
    // The template is the file that the module's "velocity" resource of that name points to.
    return RunningHost.component(VelocityTemplatingEngine.class)
      .render(TemplateSources.file(module.getResourceDescriptor("velocity", resourceName).getLocation())).applying(all).asHtml();
  }

  /** The validator's message, empty if the issue passes. */
  private static String validate(StructureWorkflowChecker checker, String key, Map<String, ?> args) {
    try {
      // The checker finds the issue under the "issue" key of the transient variables.
      checker.validate(Collections.singletonMap("issue", issue(key)), args, null);
      return "";
    } catch (InvalidInputException e) {
      return e.getMessage();
    } catch (Exception e) {
      // Other checked exceptions are rethrown unchecked, because callers invoke this inside a
      // Runnable lambda.
      throw new IllegalStateException(e);
    }
  }

  private static Issue issue(String key) {
    return RunningHost.component(IssueManager.class).getIssueObject(key);
  }
}
