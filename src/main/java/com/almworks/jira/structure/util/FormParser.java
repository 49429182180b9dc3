/*
 * Validates one form field per call into a parameter map and records failures in an
 * ErrorCollection with localized messages. Each parse call reads a single value from the form and
 * rejects a missing, empty or sentinel value. It can then run a parser and a legality test, and it
 * stores either the raw string or the parsed object. Message keys are built from the key prefix,
 * the form parameter name and a literal suffix.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.functions.FunctionE;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormParser {
  private static final Logger logger = LoggerFactory.getLogger(FormParser.class);

  @NotNull private final Map<String, Object> myForm;
  @NotNull private final Map<String, Object> myParameters;
  @NotNull private final String myKey;

  @NotNull private final ErrorCollection myErrors;
  @NotNull private final I18nHelper myI18N;

  public FormParser(@NotNull Map<String, Object> form, @NotNull Map<String, Object> parameters, @NotNull String key,
    @NotNull ErrorCollection errors, @NotNull I18nHelper i18n)
  {
    myForm = form;
    myParameters = parameters;
    myErrors = errors;
    myI18N = i18n;
    myKey = key;
  }

  public <T> void parse(@NotNull String formParam, @NotNull String resultParam,
    @Nullable FunctionE<String, T, Exception> parserFunction, @Nullable String empty, @Nullable Predicate<T> isIllegal)
  {
    // By default the raw string is stored under resultParam even when the parser succeeds, so the
    // parser only validates.
    parse(formParam, resultParam, parserFunction, empty, isIllegal, false);
  }

  public <T> void parse(@NotNull String formParam, @NotNull String resultParam,
    @Nullable FunctionE<String, T, Exception> parserFunction, @Nullable String empty, @Nullable Predicate<T> isIllegal,
    boolean putParsedValue)
  {
    final String value = StructureUtil.getSingleParameter(myForm, formParam);
    // A value equal to the optional empty sentinel counts as missing, like a null or empty value,
    // and nothing is stored in that case.
    if(value == null || value.isEmpty() || empty != null && empty.equals(value)) {
      myErrors.addError(formParam, myI18N.getText(myKey + formParam + "+.no-value", formParam));
    } else {
      try {
        if(parserFunction != null) {
          T parsed = parserFunction.apply(value);
          // A null result from the parser is treated the same as a result the predicate rejects;
          // the raw text is then kept under formParam, not resultParam.
          if(parsed == null || isIllegal != null && isIllegal.test(parsed)) {
            myErrors.addError(formParam, myI18N.getText(myKey + formParam + "+.illegal-value", value, formParam));
            myParameters.put(formParam, value);
            return;
          } else if(putParsedValue) {
            myParameters.put(resultParam, parsed);
            return;
          }
        }
        myParameters.put(resultParam, value);
      } catch(Exception ex) {
        logger.warn("Cannot parse " + formParam, ex);
        myErrors.addError(formParam, myI18N.getText(myKey + formParam + "+.illegal-value", value, formParam));
        myParameters.put(formParam, value);
      }
    }
  }
}
