// Stand-in for the Soy template renderer (declaration only).
package com.atlassian.soy.renderer;

import java.util.Map;

public interface SoyTemplateRenderer {
  String render(String completeModuleKey, String templateName, Map<String, Object> data) throws SoyException;
}
