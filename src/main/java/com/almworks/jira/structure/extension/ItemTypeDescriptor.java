/*
 * Reads an item type's presentation settings from its module XML element once, in init, and serves
 * them afterwards, resolving each text through the descriptor's i18n bean at every call. The
 * getters rely on init having run first. A malformed weight becomes null instead of failing the
 * module, and an optional dark feature key decides whether the type is hidden.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.util.ResourcedText;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import org.dom4j.Element;

public class ItemTypeDescriptor extends AbstractJiraModuleDescriptor<StructureItemType> {
  private String myIconSpanClass;
  private ResourcedText myDisplayable;
  private ResourcedText myTitle;
  private ResourcedText myNewItemTitle;
  private Integer myWeight;
  private String myFeatureKey;

  public ItemTypeDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    myIconSpanClass = DescriptorUtil.iconSpanClass(element);
    myDisplayable = ResourcedText.configuredText(element, "displayable");
    myTitle = ResourcedText.configuredText(element, "title");
    myNewItemTitle = ResourcedText.configuredText(element, "newItemTitle");
    String weight = element.attributeValue("weight");
    // A missing or non-numeric weight attribute leaves the weight null; for example "10" gives 10,
    // while "abc" gives null through parseInt below.
    myWeight = weight == null ? null : parseInt(weight);
    myFeatureKey = DescriptorUtil.darkFeatureKey(element);
  }

  /**
   * Returns null on a NumberFormatException, so one bad weight does not abort the whole init.
   */
  private Integer parseInt(String value) {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public String getIconSpanClass() {
    return myIconSpanClass;
  }

  /**
   * The params fill placeholders in the configured displayable text.
   */
  public String getDisplayableText(String... params) {
    return myDisplayable.getText(getI18nBean(), params);
  }

  public String getTitle() {
    return myTitle.getText(getI18nBean());
  }

  public String getNewItemTitle() {
    return myNewItemTitle.getText(getI18nBean());
  }

  public Integer getWeight() {
    return myWeight;
  }

  /**
   * Hidden only when a feature key was configured and that dark feature is off; with no key the
   * type is shown. The boxed result is never null.
   */
  public Boolean isHidden() {
    return myFeatureKey != null && !DarkFeatures.getBoolean(myFeatureKey);
  }
}
