package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.effector.process.EffectorProcess;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.EffectorDescriptor;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import org.apache.commons.lang.StringEscapeUtils;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * HTML that shows effector processes to the user.
 */
public class EffectorUIUtil {
  private EffectorUIUtil() {
  }

  /**
   * @return the name of the process: the label of its effector, or a general name
   */
  @NotNull
  public static String getProcessName(@NotNull EffectorProcess process, @NotNull ExtensionService extensionService,
    @NotNull StructurePluginHelper helper)
  {
    EffectorDescriptor descriptor = extensionService.getStructureEffectors().getDescriptor(EffectorProcessParameters.getEffectorModuleKey(process));
    String label = descriptor == null ? null : descriptor.getLabel();
    return StringEscapeUtils.escapeHtml(label != null ? label : helper.getI18n().getText("s.effector.process.name.default"));
  }

  /**
   * @return the status as a lozenge: green when completed, red when failed or stopped, blue while
   * running
   */
  @NotNull
  public static String getStatusHtml(@NotNull EffectorProcess.Status status) {
    String lozenge;
    switch (status) {
    case COMPLETED:
      lozenge = "aui-lozenge-success";
      break;
    case CALCULATION_FAILED:
    case APPLY_INTERRUPTED:
    case APPLY_STOPPED:
    case COMPLETED_WITH_ERRORS:
      lozenge = "aui-lozenge-error";
      break;
    default:
      lozenge = "aui-lozenge-current";
    }
    String text = StructureUtil.getTextInCurrentUserLocale(
      "s.effector.process.status." + status.name().toLowerCase(Locale.ROOT));
    return "<span class=\"aui-lozenge " + lozenge + "\">" + StringEscapeUtils.escapeHtml(text) + "</span>";
  }
}
