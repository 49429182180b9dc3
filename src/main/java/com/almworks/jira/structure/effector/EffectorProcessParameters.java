package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.effector.process.EffectorProcess;
import com.almworks.jira.structure.api.util.StructureUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The parameters an effector process is started with.
 */
public class EffectorProcessParameters {
  public static final String STRUCTURE_ID = "structureId";
  public static final String EFFECTOR_MODULE_KEY = "effectorModuleKey";

  private EffectorProcessParameters() {
  }

  /**
   * @return the structure whose forest the process works on, or null if it works on another forest
   */
  @Nullable
  public static Long getStructureId(@NotNull EffectorProcess process) {
    return StructureUtil.getSingleParameterLong(process.getParameters(), STRUCTURE_ID);
  }

  /**
   * @return the module key of the effector the process runs, or null if it runs several
   */
  @Nullable
  public static String getEffectorModuleKey(@NotNull EffectorProcess process) {
    return StructureUtil.getSingleParameter(process.getParameters(), EFFECTOR_MODULE_KEY);
  }
}
