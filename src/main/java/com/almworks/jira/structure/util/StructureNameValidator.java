package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.template.NewStructureTemplateContext;
import com.almworks.jira.structure.api.util.StructureUtil;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Problems are reported through the error callback and nothing is thrown; each check runs on its
 * own, so one call can add more than one error.
 */
public class StructureNameValidator {

  /**
   * Validates structure name
   *
   * @param name Name to check
   * @param fieldKey A field where the error appears. Error messages will be added to this field on {@code templateContext}
   * @param templateContext Template context where the error messages will be accumulated
   */
  public static void validate(@Nullable String name, @NotNull String fieldKey, @NotNull NewStructureTemplateContext templateContext) {
    validate(name, fieldKey, templateContext::addError, templateContext::getText);
  }

  /**
   * Validates structure name
   *
   * @param name Name to check
   * @param fieldKey A field where the error appears. Error messages will be added to this field on {@code templateContext}
   * @param addError Field error adder
   * @param getText i18n text getter. Template is the first argument
   */
  public static void validate(@Nullable String name, @NotNull String fieldKey, @NotNull BiConsumer<String, String> addError, BiFunction<String, String[], String> getText) {
    // Blankness and length are checked on the trimmed name, so 190 visible characters with leading
    // and trailing spaces still pass.
    String name0 = StructureUtil.nn(name).trim();

    if (StringUtils.isBlank(name0)) {
      addError.accept(fieldKey, getText.apply("s.manage.edit.noname", new String[0]));
    }
    int maxLength = 190;
    if (name0.length() > maxLength) {
      // The limit is the message's only argument, so the text can show the number.
      addError.accept(fieldKey, getText.apply("s.manage.edit.too-long-name", new String[]{String.valueOf(maxLength)}));
    }
  }
}
