// Stand-in for the Jira host API: reads common parts of module XML.
package com.atlassian.jira.plugin.util;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModuleDescriptorXMLUtils {
  private static final Logger log = LoggerFactory.getLogger(ModuleDescriptorXMLUtils.class);

  private ModuleDescriptorXMLUtils() {
  }

  /** The number in the module's order element; 0 when it is absent or not a number. */
  public static int getOrder(Element element) {
    String order = element.elementTextTrim("order");
    if (order == null || order.isEmpty()) return 0;
    try {
      return Integer.parseInt(order);
    } catch (NumberFormatException e) {
      log.warn("bad order '{}' of module {}", order, element.attributeValue("key"));
      return 0;
    }
  }
}
