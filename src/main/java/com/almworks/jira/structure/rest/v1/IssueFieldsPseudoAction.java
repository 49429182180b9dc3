package com.almworks.jira.structure.rest.v1;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.util.I18nHelper;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands for the page action that the host's field edit templates expect as "action": it gives
 * the issue operation, the field values and texts in the current user's language.
 */
public class IssueFieldsPseudoAction {
  private final IssueOperation myIssueOperation;
  private final StructurePluginHelper myHelper;
  private final Map<String, Object> myFieldValuesHolder = new HashMap<>();

  public IssueFieldsPseudoAction(@NotNull IssueOperation issueOperation, @NotNull StructurePluginHelper helper) {
    myIssueOperation = issueOperation;
    myHelper = helper;
  }

  /**
   * The display parameters for rendering field edit HTML outside of a host page: no field headers.
   */
  @NotNull
  public static Map<String, Object> createDisplayParams() {
    Map<String, Object> params = new HashMap<>();
    params.put("noHeader", "true");
    return params;
  }

  public IssueOperation getIssueOperation() {
    return myIssueOperation;
  }

  public Map<String, Object> getFieldValuesHolder() {
    return myFieldValuesHolder;
  }

  public I18nHelper getI18nHelper() {
    return myHelper.getI18n();
  }

  public String getText(String key) {
    return myHelper.getI18n().getText(key);
  }

  public String getText(String key, Object... parameters) {
    return myHelper.getI18n().getText(key, parameters);
  }
}
