package com.almworks.jira.structure.extension.field;

import org.jetbrains.annotations.Nullable;

/**
 * What the plug-in knows how to do with one issue field: read it, format it, read it from history,
 * and copy it to a structure field. Each part may be missing.
 */
public final class FieldInformation<T> {
  @Nullable
  private final AccessSupport<T> myAccessSupport;
  @Nullable
  private final ValueFormatSupport<T> myValueFormatSupport;
  @Nullable
  private final HistorySupport<T> myHistorySupport;
  @Nullable
  private final StructureFieldMatching<T> myStructureFieldMatching;

  public FieldInformation(@Nullable AccessSupport<T> accessSupport, @Nullable ValueFormatSupport<T> valueFormatSupport,
    @Nullable HistorySupport<T> historySupport, @Nullable StructureFieldMatching<T> structureFieldMatching)
  {
    myAccessSupport = accessSupport;
    myValueFormatSupport = valueFormatSupport;
    myHistorySupport = historySupport;
    myStructureFieldMatching = structureFieldMatching;
  }

  @Nullable
  public AccessSupport<T> getAccessSupport() {
    return myAccessSupport;
  }

  @Nullable
  public ValueFormatSupport<T> getValueFormatSupport() {
    return myValueFormatSupport;
  }

  @Nullable
  public HistorySupport<T> getHistorySupport() {
    return myHistorySupport;
  }

  @Nullable
  public StructureFieldMatching<T> getStructureFieldMatching() {
    return myStructureFieldMatching;
  }

  /**
   * Turns the value of the issue field into the value of the structure field with the same id.
   */
  public interface StructureFieldMatching<T> {
    @Nullable
    Object convertForward(@Nullable T value, @Nullable IssueFieldContext context);
  }
}
