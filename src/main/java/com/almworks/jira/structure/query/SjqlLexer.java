package com.almworks.jira.structure.query;

import com.almworks.jira.structure.util.lang.AbstractLexer;
import com.almworks.jira.structure.util.lang.LexerTrie;
import com.almworks.jira.structure.util.lang.PositionAwareCharSource;
import com.almworks.jira.structure.util.lang.SourcePosition;
import com.atlassian.fugue.Either;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads S-JQL: the standard tokens, the names of the custom constraints, words (issue keys, ids,
 * constraint arguments), quoted texts and the raw JQL between square brackets. A failed read
 * consumes nothing.
 */
public class SjqlLexer extends AbstractLexer<SjqlBasicToken, String> {
  private static final Predicate<Character> WORD_CHAR =
    c -> c != null && (Character.isLetterOrDigit(c) || c == '_' || c == '-');

  private final LexerTrie<SjqlConstraintToken> myConstraints;

  public SjqlLexer(@NotNull PositionAwareCharSource source, @NotNull LexerTrie<SjqlConstraintToken> constraints) {
    super(source);
    myConstraints = constraints;
  }

  /**
   * The spellings under which an issue key is looked up: as written and in upper case.
   */
  @NotNull
  public static Iterable<String> issueKeyVariants(@NotNull String issueKey) {
    return ImmutableSet.of(issueKey, issueKey.toUpperCase(Locale.ROOT));
  }

  @Override
  protected LexerTrie<SjqlBasicToken> getAllTokens() {
    return SjqlBasicToken.STANDARD_TOKEN_TRIE;
  }

  @Nullable
  public SjqlBasicToken match(@NotNull Collection<SjqlBasicToken> tokens) {
    return matchOrBacktrackReturnToken(tokens);
  }

  public boolean match(@NotNull SjqlBasicToken token) {
    return matchOrBacktrackReturnToken(ImmutableSet.of(token)) != null;
  }

  @Nullable
  public SjqlConstraintToken matchConstraint() {
    SourcePosition position = mySource.getPosition();
    Either<String, SjqlConstraintToken> token = nextBasicToken(myConstraints);
    if (token != null && token.isRight()) return token.right().get();
    mySource.setPosition(position);
    clearMatch();
    return null;
  }

  /**
   * A run of letters, digits, underscores and hyphens, such as an issue key.
   */
  @Nullable
  public String matchWord() {
    clearMatch();
    SourcePosition position = mySource.getPosition();
    mySource.skip(SKIP_WS);
    SourcePosition start = mySource.getPosition();
    if (mySource.skip(WORD_CHAR)) {
      setMatch(start);
      return mySource.getRegion(start);
    }
    mySource.setPosition(position);
    return null;
  }

  /**
   * A text in double or single quotes; a backslash takes the next char as it is.
   */
  @Nullable
  public String matchQuoted() {
    clearMatch();
    SourcePosition position = mySource.getPosition();
    mySource.skip(SKIP_WS);
    Character quote = mySource.lookAhead();
    if (quote != null && (quote == '"' || quote == '\'')) {
      mySource.skip(1);
      StringBuilder text = new StringBuilder();
      for (Character c = mySource.nextChar(PositionAwareCharSource.SKIP_NOTHING); c != null; c = mySource.nextChar(PositionAwareCharSource.SKIP_NOTHING)) {
        if (c.equals(quote)) return text.toString();
        if (c == '\\') {
          c = mySource.nextChar(PositionAwareCharSource.SKIP_NOTHING);
          if (c == null) break;
        }
        text.append(c);
      }
    }
    mySource.setPosition(position);
    return null;
  }

  /**
   * Reads the JQL after an opening bracket up to the matching closing one, which is consumed too.
   * Brackets inside quotes and nested pairs of brackets are part of the JQL.
   */
  @NotNull
  public String matchJql(@NotNull SourcePosition lbracket) throws SjqlInnerJqlException {
    SourcePosition start = mySource.getPosition();
    int depth = 0;
    Character quote = null;
    for (Character c = mySource.nextChar(PositionAwareCharSource.SKIP_NOTHING); c != null; c = mySource.nextChar(PositionAwareCharSource.SKIP_NOTHING)) {
      if (quote != null) {
        if (c == '\\') mySource.nextChar(PositionAwareCharSource.SKIP_NOTHING);
        else if (c.equals(quote)) quote = null;
      } else if (c == '"' || c == '\'') {
        quote = c;
      } else if (c == '[') {
        depth++;
      } else if (c == ']' && depth-- == 0) {
        return mySource.getRegion(start, 1, 0);
      }
    }
    throw SjqlInnerJqlException.noMatchingRBracket(mySource, lbracket);
  }

  public boolean atEnd() {
    mySource.skip(SKIP_WS);
    return mySource.lookAhead() == null;
  }

  /**
   * The next word or char, for a message about what was not expected there.
   */
  @Nullable
  public String peekText() {
    SourcePosition position = mySource.getPosition();
    String word = matchWord();
    if (word == null) {
      mySource.skip(SKIP_WS);
      Character c = mySource.lookAhead();
      word = c == null ? null : String.valueOf(c);
    }
    mySource.setPosition(position);
    return word;
  }

  @NotNull
  public SourcePosition getUserFriendlyPosition() {
    return mySource.getUserFriendlyPosition();
  }

  @NotNull
  public PositionAwareCharSource getSource() {
    return mySource;
  }

  @Override
  protected <T extends SjqlBasicToken> String errorPrematureEnd(LexerTrie.MatchingIterator<T> mi, Map<T, String> prefixMatches,
    SourcePosition firstCharPos)
  {
    return "unexpected end after " + mySource.getRegion(firstCharPos, 0, 1);
  }

  @Override
  protected <T extends SjqlBasicToken> String errorUnmatchedToken(String unmatchedToken, Iterator<LexerTrie.Entry<T>> candidates,
    Map<T, String> prefixMatches)
  {
    return "unexpected " + unmatchedToken;
  }
}
