/*
 * Turns free text into a Jira query. The text is split on whitespace and each word is upper-cased
 * and tested against an issue-key pattern. Matching words are collected into one issuekey IN
 * clause, and the other words are joined into one text LIKE clause. When both kinds of word occur
 * the two clauses are combined with OR.
 */
package com.almworks.structure.commons.util;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The issue search for text that a user typed: words that look like issue keys find those issues,
 * the other words are searched in the issues' text.
 */
public class TextSearchQuery {
  /**
   * The pattern is tested on the upper-cased word, so "web-12" counts as WEB-12, while "WEB-" and
   * "1-2" do not.
   */
  private static final Pattern ISSUE_KEY = Pattern.compile("[A-Z][A-Z0-9_]*-[0-9]+");

  private final Query myQuery;

  private TextSearchQuery(Query query) {
    myQuery = query;
  }

  /**
   * @return the query, or null if the text has no words
   */
  @Nullable
  public static TextSearchQuery build(@Nullable String text, @NotNull Locale locale) {
    // Blank or null text returns null here, so the trimmed split below always yields at least one
    // word and clauses is never empty.
    if (StringUtils.isBlank(text)) return null;
    List<Operand> keys = new ArrayList<>();
    List<String> words = new ArrayList<>();
    for (String word : text.trim().split("\\s+")) {
      // Locale.ROOT keeps key detection the same whatever the default locale is.
      String upper = word.toUpperCase(Locale.ROOT);
      if (ISSUE_KEY.matcher(upper).matches()) {
        keys.add(new SingleValueOperand(upper));
      } else {
        // Plain words keep their original case.
        words.add(word);
      }
    }
    List<Clause> clauses = new ArrayList<>(2);
    if (!keys.isEmpty()) {
      clauses.add(new TerminalClauseImpl("issuekey", Operator.IN, new MultiValueOperand(keys)));
    }
    if (!words.isEmpty()) {
      clauses.add(new TerminalClauseImpl("text", Operator.LIKE, new SingleValueOperand(String.join(" ", words))));
    }
    // A single clause is used as is. For "web-3 login error" the query is issuekey IN (WEB-3) OR
    // text ~ "login error".
    Clause where = clauses.size() == 1 ? clauses.get(0) : new OrClause(clauses);
    // The query is built with no ordering and no query string.
    return new TextSearchQuery(new QueryImpl(where, null, null));
  }

  @NotNull
  public Query getQuery() {
    return myQuery;
  }
}
