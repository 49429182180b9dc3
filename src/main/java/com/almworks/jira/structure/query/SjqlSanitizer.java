package com.almworks.jira.structure.query;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives an S-JQL query back in pieces that join into the same query, except that the keys of the
 * issues the searcher may not see are replaced by the issue ids, so the keys are not disclosed.
 * Bracketed JQL and quoted texts are kept as written.
 */
public class SjqlSanitizer implements Iterator<String> {
  private static final Pattern PIECE = Pattern.compile(
    "(\\[(?:\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*'|[^\\]\"'])*\\]?)" +
      "|(\"(?:\\\\.|[^\"\\\\])*\"?|'(?:\\\\.|[^'\\\\])*'?)" +
      "|([\\p{L}\\p{N}_-]+)" +
      "|(\\s+|.)", Pattern.DOTALL);

  private final Matcher myMatcher;
  private final Map<String, Long> myIssueResolutions;
  private final Set<String> myNotFoundIssues;
  private Boolean myHasNext;

  /**
   * @param issueResolutions issue ids by the way the query names them
   * @param notFoundIssues the names of the issues that do not exist or may not be seen
   * @param services the services the query was parsed with
   * @param searcher the user the query is shown to
   */
  public SjqlSanitizer(@NotNull String sjql, @NotNull Map<String, Long> issueResolutions, @NotNull Set<String> notFoundIssues,
    @NotNull StructureQueryImpl.Services services, @Nullable ApplicationUser searcher)
  {
    myMatcher = PIECE.matcher(sjql);
    myIssueResolutions = issueResolutions;
    myNotFoundIssues = notFoundIssues;
  }

  @Override
  public boolean hasNext() {
    if (myHasNext == null) myHasNext = myMatcher.find();
    return myHasNext;
  }

  @Override
  public String next() {
    if (!hasNext()) throw new NoSuchElementException();
    myHasNext = null;
    String word = myMatcher.group(3);
    if (word != null && myNotFoundIssues.contains(word)) {
      Long id = myIssueResolutions.get(word);
      if (id != null) return String.valueOf(id);
    }
    return myMatcher.group();
  }
}
