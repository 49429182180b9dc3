/*
 * Describes a plugin module that supplies a StructureQueryConstraint, reading its sort order and
 * its name (from the "fname" attribute) out of the module's XML element in init. The name can then
 * be checked with validateName. init must run first; until then getOrder returns 0 and getName
 * returns null.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.query.StructureQueryConstraint;
import com.almworks.jira.structure.query.SjqlBasicToken;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.plugin.OrderableModuleDescriptor;
import com.atlassian.jira.plugin.util.ModuleDescriptorXMLUtils;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.jetbrains.annotations.Nullable;

public class StructureQueryConstraintDescriptor extends AbstractJiraModuleDescriptor<StructureQueryConstraint> implements OrderableModuleDescriptor {
  private String myName;
  private int myOrder;

  /**
   * Must match the whole name: one or more ASCII letters, digits or underscores. Empty names are
   * rejected earlier, before this pattern is applied.
   */
  private static final Pattern VALID_NAME = Pattern.compile("^[a-zA-Z0-9_]+$");

  protected StructureQueryConstraintDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    myOrder = ModuleDescriptorXMLUtils.getOrder(element);
    // An absent "fname" attribute leaves the name null, which validateName reports as "no name".
    myName = element.attributeValue("fname");
  }

  public int getOrder() {
    return myOrder;
  }

  public String getName() {
    return myName;
  }

  /**
   * Returns null when the name is acceptable, otherwise the message for the first failed check, in
   * this order: missing or empty, characters outside VALID_NAME, clash with an S-JQL keyword. For
   * example, "my-filter" stops at the character check because of the hyphen.
   */
  @Nullable
  public String validateName() {
    if (StringUtils.isEmpty(myName)) return "no name";

    Matcher matcher = VALID_NAME.matcher(myName);
    if (!matcher.matches()) {
      return "name '" + myName + "' contains invalid characters; expected: Latin letters (small and caps), numbers or underscore (_).";
    }

    if (SjqlBasicToken.isSjqlKeyword(myName)) {
      return "'" + myName + "' is an existing S-JQL keyword";
    }

    return null;
  }
}
