package com.almworks.jira.structure.extension;

import org.dom4j.Element;
import org.jetbrains.annotations.Nullable;

/**
 * Reads settings shared by several kinds of module from the module's XML element.
 */
public class DescriptorUtil {
  private DescriptorUtil() {
  }

  /**
   * @return the CSS class of the icon, from {@code <icon class="..."/>}, or null
   */
  @Nullable
  public static String iconSpanClass(Element element) {
    Element icon = element.element("icon");
    return icon == null ? null : icon.attributeValue("class");
  }

  /**
   * @return the key of the dark feature that must be on for the module to show, from the
   * {@code dark-feature} attribute, or null
   */
  @Nullable
  public static String darkFeatureKey(Element element) {
    return element.attributeValue("dark-feature");
  }
}
