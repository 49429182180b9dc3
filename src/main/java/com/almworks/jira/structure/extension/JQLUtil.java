/*
 * Reads a JQL parameter from a submitted form and trims leading and trailing horizontal whitespace
 * from it. It records any parse or validation problem in the caller's error collection under the
 * field's name. The sanitized text is returned even when invalid, so callers must check the
 * errors, not the return value.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseErrorMessages;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.Query;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JQLUtil {
  /**
   * The \h class matches horizontal whitespace such as non-breaking spaces, which String.trim
   * leaves in place.
   */
  private static final String UNICODE_SPACES_TRIM = "(^\\h+)|(\\h+$)";

  @Nullable
  public static String getJQLParameter(@NotNull Map<String, Object> form, String field, @NotNull ErrorCollection errors,
    @NotNull I18nHelper i18n, JqlQueryParser parser, SearchService searchService, boolean optional) {
    String jql = sanitizeJQL(StructureUtil.getSingleParameter(form, field));
    if (StringUtils.isBlank(jql)) {
      // An absent parameter (null) never adds an error; a present but blank one does, and only
      // when the field is not optional.
      if (jql != null && !optional) {
        errors.addError(field, i18n.getText("s.ext.gen.jql.param.jql.error.no-jql"));
      }
    } else {
      try {
        Query query = parser.parseQuery(jql);
        final MessageSet messageSet =
          searchService.validateQuery(StructureAuth.getUser(), query);
        if (messageSet.hasAnyErrors()) {
          // Only the first validation error is reported for the field.
          errors.addError(field, messageSet.getErrorMessages().iterator().next());
        }
      } catch (JqlParseException e) {
        // Falls back to a generic parse error when the exception carries no message.
        JqlParseErrorMessage jpem = StructureUtil.nnv(e.getParseErrorMessage(), JqlParseErrorMessages.genericParseError());
        errors.addError(field, jpem.getLocalizedErrorMessage(i18n));
      }
    }
    return jql;
  }

  @Nullable
  public static String sanitizeJQL(@Nullable String jql) {
    return jql != null ? jql.replaceAll(UNICODE_SPACES_TRIM, "") : null;
  }
}
