package com.almworks.jira.structure.util.lang;

import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A query or expression that cannot be parsed: the message key and arguments tell why, the
 * position tells where.
 */
public class StructureParseException extends StructureException {
  @NotNull
  private final SourcePosition myPosition;

  public StructureParseException(@NotNull StructureError error, @Nullable Throwable cause, @NotNull SourcePosition position,
    @NotNull String messageKey, Object... messageArguments)
  {
    super(error, messageKey, messageArguments, cause);
    myPosition = position;
  }

  @NotNull
  public SourcePosition getPosition() {
    return myPosition;
  }
}
