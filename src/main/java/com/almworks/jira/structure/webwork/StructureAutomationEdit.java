/*
 * Base for actions that edit Structure automation settings, with two helpers. getPlatformFormHtml
 * finds a module of this plugin by key, takes its velocity resource named "form" and renders it
 * with the caller's parameters combined with the default velocity parameters. It returns an empty
 * string when the module or template is missing. writeJSONToResponse writes a JSON string straight
 * to the servlet response and turns an I/O failure into an ERROR result, using a message built by
 * the caller.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.atlassian.jira.plugin.workflow.JiraWorkflowPluginConstants;
import com.atlassian.jira.template.TemplateSource;
import com.atlassian.jira.template.TemplateSources;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.util.collect.CompositeMap;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.elements.ResourceDescriptor;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;
import webwork.action.ServletActionContext;

public abstract class StructureAutomationEdit extends StructureActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(StructureAutomationEdit.class);
  private final PluginAccessor myPluginAccessor;
  private final VelocityTemplatingEngine myVelocityEngine;
  private final VelocityRequestContextFactory myVelocityContextFactory;

  public StructureAutomationEdit(StructurePluginHelper helper, PluginAccessor pluginAccessor,
      VelocityTemplatingEngine velocityEngine, VelocityRequestContextFactory velocityContextFactory) {
    super(helper);
    myPluginAccessor = pluginAccessor;
    myVelocityEngine = velocityEngine;
    myVelocityContextFactory = velocityContextFactory;
  }

  protected String getPlatformFormHtml(@NotNull String moduleTypeKey, @NotNull Map<String, Object> formParams) {
    // For example, moduleTypeKey "x" gives the complete key "com.almworks.jira.structure:x".
    String completeKey = String.format("com.almworks.jira.structure:%s", moduleTypeKey);
    ModuleDescriptor typeDescriptor = myPluginAccessor.getPluginModule(completeKey);
    if (typeDescriptor == null) {
      return "";
    }

    ResourceDescriptor resource = typeDescriptor.getResourceDescriptor(JiraWorkflowPluginConstants.RESOURCE_TYPE_VELOCITY, "form");
    // A blank location counts as missing, so no render is tried with an empty template path.
    if (resource == null || StringUtils.isBlank(resource.getLocation())) {
      return "";
    }

    Map<String, Object> defaultParams = myVelocityContextFactory.getDefaultVelocityParams(formParams,
        myHelper.getAuthenticationContext());
    Map<String, Object> params = CompositeMap.of(formParams, defaultParams);
    // The template path is the module's complete key, a slash, then the resource location.
    TemplateSource source = TemplateSources.file(typeDescriptor.getCompleteKey() + "/" + resource.getLocation());

    return myVelocityEngine.render(source).applying(params).asHtml();
  }

  protected void writeJSONToResponse(@NotNull String json, ExceptionMessageProvider emp) throws ResultException {
    try {
      final HttpServletResponse response = ServletActionContext.getResponse();
      // Content type and encoding are set before getWriter so they apply to the JSON. The writer
      // is neither flushed nor closed here.
      response.setContentType("application/json");
      response.setCharacterEncoding("UTF-8");
      final PrintWriter out = response.getWriter();
      out.write(json);
    } catch (IOException e) {
      throw new ResultException(ERROR, emp.getMessage(e.getLocalizedMessage()));
    }
  }

  /**
   * Lets each caller word the error shown to the user, given the exception's localized message.
   */
  public static interface ExceptionMessageProvider {
    String getMessage(String errorFromException);
  }
}
