package com.almworks.jira.structure.api.template;

import org.jetbrains.annotations.NotNull;

/**
 * The context of creating a structure from a template: it collects the errors of the input.
 */
public interface NewStructureTemplateContext {
  void addError(@NotNull String field, @NotNull String message);

  @NotNull
  String getText(@NotNull String key, String... arguments);
}
