package com.almworks.jira.structure.workflow;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.jira.config.ConstantsManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import org.jetbrains.annotations.Nullable;

import java.util.*;

/**
 * Makes the arguments of the Structure workflow checker from its form, and the parameters of its
 * views from the arguments. The arguments: structureType ("manual" with structureId, "default" for
 * the project's default structure, "containing" for every structure that has the issue),
 * queryString (the S-JQL that the issue must match), allowUnstructured, runAsLead.
 */
public abstract class AbstractStructureWorkflowCheckerFactory {
  static final String[] ARGS = {"structureType", "structureId", "queryString", "allowUnstructured", "runAsLead"};

  protected final StructureManager myStructureManager;
  protected final StructurePluginHelper myHelper;
  protected final StructureQueryParser myQueryParser;

  protected AbstractStructureWorkflowCheckerFactory(StructureManager structureManager, StructurePluginHelper helper,
    StructureQueryParser structureQueryParser, ConstantsManager constantsManager)
  {
    myStructureManager = structureManager;
    myHelper = helper;
    myQueryParser = structureQueryParser;
  }

  public abstract boolean isForValidator();

  /**
   * @return the argument as text: the first value if the form gave several, null if none
   */
  @Nullable
  public static String stringParam(@Nullable Map args, String name) {
    Object value = args == null ? null : args.get(name);
    if (value instanceof Object[]) value = ((Object[]) value).length == 0 ? null : ((Object[]) value)[0];
    return value == null ? null : value.toString();
  }

  public Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor) {
    Map<?, ?> args = descriptor instanceof ValidatorDescriptor ? ((ValidatorDescriptor) descriptor).getArgs()
      : descriptor instanceof ConditionDescriptor ? ((ConditionDescriptor) descriptor).getArgs() : Collections.emptyMap();
    Map<String, Object> params = new HashMap<>();
    for (String arg : ARGS) {
      String value = stringParam(args, arg);
      if (value != null) params.put(arg, value);
    }
    params.put("forValidator", isForValidator());
    params.put("structures", myStructureManager.getAllStructures(PermissionLevel.VIEW));
    String id = stringParam(args, "structureId");
    if (id != null) {
      try {
        params.put("structure", myStructureManager.getStructure(Long.parseLong(id), PermissionLevel.VIEW));
      } catch (StructureException | NumberFormatException e) {
        // not shown
      }
    }
    return params;
  }

  /**
   * @throws IllegalArgumentException if the query does not parse or a manual structure is not given
   */
  public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
    Map<String, String> args = new HashMap<>();
    String type = stringParam(formParams, "structureType");
    args.put("structureType", type == null ? "containing" : type);
    if ("manual".equals(type)) {
      String id = stringParam(formParams, "structureId");
      if (id == null || !id.trim().matches("\\d+")) throw new IllegalArgumentException(myHelper.getI18n().getText("s.wf.error.no-structure"));
      args.put("structureId", id.trim());
    }
    String query = stringParam(formParams, "queryString");
    if (query != null && !query.trim().isEmpty()) {
      try {
        myQueryParser.parse(query);
      } catch (StructureException e) {
        throw new IllegalArgumentException(e.getLocalizedMessage(), e);
      }
      args.put("queryString", query);
    }
    args.put("allowUnstructured", String.valueOf("true".equals(stringParam(formParams, "allowUnstructured"))));
    args.put("runAsLead", String.valueOf("true".equals(stringParam(formParams, "runAsLead"))));
    return args;
  }
}
