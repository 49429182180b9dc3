/*
 * Reads the descriptor element of a formula function module. The base init runs first, then the
 * required fname attribute is taken and the optional documentation-url is kept, and the two
 * getters expose them.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.expr.ExprFunction;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;
import org.dom4j.Element;

/**
 * Descriptor of a formula function module: the function's name ({@code fname} attribute) and the
 * address of its documentation ({@code documentation-url} attribute).
 */
public class ExprFunctionDescriptor extends AbstractJiraModuleDescriptor<ExprFunction> {
  private String myFunctionName;
  private String myDocumentationUrl;

  public ExprFunctionDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    myFunctionName = element.attributeValue("fname");
    // A missing fname makes this module fail to load, so after a successful init the name is never
    // null; an empty value still passes.
    if (myFunctionName == null) throw new PluginParseException("no function name in " + getCompleteKey());
    // Optional: may stay null, and its form is not checked here.
    myDocumentationUrl = element.attributeValue("documentation-url");
  }

  public String getFunctionName() {
    return myFunctionName;
  }

  public String getDocumentationUrl() {
    return myDocumentationUrl;
  }
}
