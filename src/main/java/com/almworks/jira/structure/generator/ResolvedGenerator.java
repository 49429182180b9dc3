/*
 * Bundles what resolveGenerator in GeneratorManagerImpl gathers for one generator: its id, module
 * key, parameters and owning structure, plus the descriptor and the module instance that runs it.
 * The constructor keeps the given references without copying them, and every field is final, so an
 * instance never changes after it is created.
 */
package com.almworks.jira.structure.generator;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.extension.GeneratorDescriptor;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stored generator together with the module that does its work.
 */
public class ResolvedGenerator<T extends StructureGenerator> {
  private final long myId;
  @NotNull
  private final String myModuleKey;
  @NotNull
  private final Map<String, Object> myParameters;
  @Nullable
  private final Long myOwningStructure;
  @NotNull
  private final GeneratorDescriptor<?> myDescriptor;
  @NotNull
  private final T myGenerator;

  public ResolvedGenerator(long id, @NotNull String moduleKey, @NotNull Map<String, Object> parameters, @Nullable Long owningStructure,
    @NotNull GeneratorDescriptor<?> descriptor, @NotNull T generator)
  {
    myId = id;
    myModuleKey = moduleKey;
    myParameters = parameters;
    myOwningStructure = owningStructure;
    myDescriptor = descriptor;
    myGenerator = generator;
  }

  public long getId() {
    return myId;
  }

  @NotNull
  public String getModuleKey() {
    return myModuleKey;
  }

  @NotNull
  public Map<String, Object> getParameters() {
    return myParameters;
  }

  /**
   * @return the structure the generator belongs to, or null if it belongs to none
   */
  @Nullable
  public Long getOwningStructure() {
    return myOwningStructure;
  }

  @NotNull
  public GeneratorDescriptor<?> getDescriptor() {
    return myDescriptor;
  }

  @NotNull
  public T getGenerator() {
    return myGenerator;
  }
}
