/*
 * Assembles the Velocity context map for a project tab. It starts from the default parameters for
 * the authentication context and adds the user's i18n helper, the project, a scope label and the
 * plugin helper. It also adds a TabPanelLinksInfoProvider built from the current webwork request.
 */
package com.almworks.jira.structure.webelements.project;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.VelocityParamFactory;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import webwork.action.ActionContext;

public class WebElementsUtil {
  public static final String CONTEXT_KEY_USER = "user";
  public static final String CONTEXT_KEY_PROJECT = "project";


  @NotNull
  public static Map<String, Object> buildProjectTabContextParams(ApplicationUser user, Project project, JiraAuthenticationContext authContext, I18nHelper.BeanFactory i18nFactory, StructurePluginHelper pluginHelper, VelocityParamFactory paramFactory) {
    Map<String, Object> params = paramFactory.getDefaultVelocityParams(authContext);
    // The i18n helper is built for the given user, and that same instance goes into the map, the
    // scope label and the links provider.
    final I18nHelper i18n = i18nFactory.getInstance(user);
    params.put("i18n", i18n);
    params.put("project", project);
    params.put("error", "");
    // With a null project, the label is the localized project word followed by ": " and no name.
    params.put("scopeName", i18n.getText("common.concepts.project") + ": " + (project == null ? "" : project.getName()));
    params.put("action", new TabPanelLinksInfoProvider(user, ActionContext.getRequest(), i18n));
    params.put("helper", pluginHelper);
    return params;
  }


}
