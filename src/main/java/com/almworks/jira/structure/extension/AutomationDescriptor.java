package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.util.ResourcedText;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;
import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Element;

import org.jetbrains.annotations.Nullable;

/**
 * Descriptor of an automation module (generator or effector): its label, group, icon and the
 * template of the summary of its instances, read from the module's XML element.
 */
public abstract class AutomationDescriptor<T> extends AbstractJiraModuleDescriptor<T> {
  private ResourcedText myLabel;
  private ResourcedText mySummary;
  private String myIconSpanClass;
  private Integer myGroup;

  protected AutomationDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    myLabel = ResourcedText.configuredText(element, "label");
    mySummary = ResourcedText.configuredText(element, "summary");
    myIconSpanClass = DescriptorUtil.iconSpanClass(element);
    String group = element.attributeValue("group");
    try {
      myGroup = group == null ? null : Integer.valueOf(group);
    } catch (NumberFormatException e) {
      throw new PluginParseException("bad group of " + getCompleteKey() + ": " + group);
    }
  }

  @Nullable
  public String getLabel() {
    return myLabel.getText(getI18nBean());
  }

  /**
   * @return the group in which the module is listed, or null
   */
  @Nullable
  public Integer getGroup() {
    return myGroup;
  }

  /**
   * @return the summary text with {@code {name}} placeholders for the parameters, or null
   */
  @Nullable
  public String getSummaryTemplate() {
    return mySummary.getText(getI18nBean());
  }

  /**
   * @return the icon as an HTML span, or null if the module has no icon
   */
  @Nullable
  public String getIconSpan() {
    return myIconSpanClass == null ? null : "<span class=\"" + StringEscapeUtils.escapeHtml(myIconSpanClass) + "\"></span>";
  }
}
