/*
 * Supplies an extended-summary attribute for status items by rendering each status through a Soy
 * template into an HTML fragment. The constructor keeps the renderer and registers one loader that
 * uses it. Each load builds the template parameters from the status, renders them and trims the
 * HTML. A rendering failure is logged as a warning and becomes an error value.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemClassAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusAttributesProvider extends SimpleAttributeProvider {
  private static final Logger logger = LoggerFactory.getLogger(StatusAttributesProvider.class);

  private final SoyTemplateRenderer myTemplateRenderer;

  public StatusAttributesProvider(SoyTemplateRenderer templateRenderer) {
    myTemplateRenderer = templateRenderer;

    // The loader handles only items that resolve to a Status under the status item type key, with
    // String values stored under the extended-summary spec.
    registerLoader(new ItemClassAttributeLoader<Status, String>(InternalAttributeSpecs.EXTENDED_SUMMARY, Status.class, "com.almworks.jira.structure:type-status") {
      @Override
      protected AttributeValue<String> getValue(@NotNull Status status, ItemAttributeContext context) {
        // The display options are fixed: not subtle, not compact, medium maximum width. Only the
        // status itself changes from one call to the next.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("issueStatus", status.getSimpleStatus());
        parameters.put("isSubtle", false);
        parameters.put("isCompact", false);
        parameters.put("maxWidth", "medium");
        try {
          // The result is passed through Util.trimHtml before it is wrapped, so stray surrounding
          // content from the template does not reach the value.
          String html = myTemplateRenderer.render("jira.webresources:issue-statuses", "JIRA.Template.Util.Issue.Status.issueStatusResolver", parameters);
          return AttributeValue.of(Util.trimHtml(html));
        } catch (SoyException e) {
          logger.warn("problem rendering status " + status, e);
          return AttributeValue.error();
        }
      }
    });
  }

}
