/*
 * Base for lexers that read fixed tokens from a PositionAwareCharSource by walking a LexerTrie one
 * character at a time. nextBasicToken skips leading whitespace and extends the match while the
 * trie and the lookahead allow. It returns either the token or an error built by the subclass's
 * error hooks. The character range of the last successful match is kept in myLastMatchRange, which
 * is cleared at the start of each attempt. matchOrBacktrack saves the source position, tries a
 * token, and restores the position unless the token is one of the expected ones.
 */
package com.almworks.jira.structure.util.lang;

import com.almworks.structure.commons.util.IntRange;
import com.atlassian.fugue.Either;
import com.google.common.base.Predicate;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractLexer<F extends FixedToken, E> {
  protected static final Predicate<Character> SKIP_WS = new Predicate<Character>() {
    @Override
    public boolean apply(@Nullable Character input) {
      return input != null && Character.isWhitespace(input);
    }
  };

  protected final PositionAwareCharSource mySource;
  /**
   * Index range of the last matched token in the source, or null when the last attempt did not
   * match.
   */
  private IntRange myLastMatchRange;

  public AbstractLexer(PositionAwareCharSource source) {
    mySource = source;
  }

  private static boolean isWordCharacter(char c) {
    return c >= 'a' && c <= 'z'
      || c >= 'A' && c <= 'Z'
      || c == '_';
  }

  protected void clearMatch() {
    myLastMatchRange = null;
  }

  protected void setMatch(SourcePosition beforeMatch) {
    setMatch(beforeMatch, 1, 1);
  }

  /**
   * The range runs from beforeMatch plus startOffset to the current index plus endOffset; with
   * offsets 1,1, before index 2 and current index 5 give [3, 6).
   */
  protected void setMatch(SourcePosition beforeMatch, int startOffset, int endOffset) {
    final int slen = mySource.getSource().length();
    // Both ends are clamped to the source length, so a position past the end yields an empty tail
    // instead of an out-of-range index.
    int from = Math.min(slen, beforeMatch.index() + startOffset);
    int to = Math.min(slen, mySource.getIdx() + endOffset);
    myLastMatchRange = new IntRange(from, to);
  }

  @Nullable
  public String getLastMatch() {
    return myLastMatchRange == null ? null : mySource.getSource().substring(myLastMatchRange.getFrom(), myLastMatchRange.getTo());
  }

  @Nullable
  public IntRange getLastMatchRange() {
    return myLastMatchRange;
  }

  /**
   * Returns null when only whitespace remains, a Right with the token on a match, and otherwise a
   * Left holding the subclass error.
   */
  @Nullable("source contains only whitespace")
  protected <T extends F> Either<E, T> nextBasicToken(LexerTrie<T> allTokens) {
    clearMatch();
    LexerTrie.MatchingIterator<T> mi = allTokens.startMatch();
    Map<T, String> prefixMatches = null;
    SourcePosition firstCharPos = null;
    while (mi.hasNext()) {
      // Whitespace is skipped only before the first character; inside a token it is read like any
      // other character.
      Character c = mySource.nextChar(firstCharPos == null ? SKIP_WS : PositionAwareCharSource.SKIP_NOTHING);
      if (c == null) {
        if (firstCharPos == null)
          return null;
        // Input ended partway through a possible token; any shorter tokens already matched are
        // passed along for the message.
        return Either.left(errorPrematureEnd(mi, prefixMatches, firstCharPos));
      } else if (firstCharPos == null)
        firstCharPos = mySource.getPosition();
      mi.next(c);
      if (mi.matchFailed())
        break;
      else if (mi.matches()) {
        int endCase = tokenEndCase(mi, c);
        if (endCase == VALID_TOKEN_END) {
          // Offset 0 includes the first character itself, since firstCharPos sits on it.
          setMatch(firstCharPos, 0, 1);
          return Either.right(mi.getValue());
        } else {
          // store prefix match for later error analysis
          if (prefixMatches == null)
            prefixMatches = new HashMap<T, String>(2);
          // Records a shorter token that did match, e.g. "or" while reading "ord", so the error
          // can mention it.
          prefixMatches.put(mi.getValue(), mi.getKey());
          // When no longer key is possible, one more character is consumed so the unmatched text
          // covers the word; with tokens {and}, the input "andx" reports "andx".
          if (endCase == INVALID_TOKEN_PREFIX && !mi.hasNext())
            mySource.nextChar(PositionAwareCharSource.SKIP_NOTHING);
        }
      }
    }
    // couldn't match
    if (firstCharPos == null)
      return Either.left(errorUnmatchedToken("", Collections.<LexerTrie.Entry<T>>emptyIterator(), null));
    String unmatchedToken = mySource.getRegion(firstCharPos, 0, 1);
    Iterator<LexerTrie.Entry<T>> candidates = mi.candidateEntries();
    // The DFS starts with the current node's own entry, which is the matched token itself, so it
    // is skipped and only longer tokens remain as candidates.
    if (mi.matches() && candidates != null && candidates.hasNext())
      candidates.next();
    return Either.left(errorUnmatchedToken(unmatchedToken, candidates, prefixMatches));
  }

  protected abstract <T extends F> E errorPrematureEnd(LexerTrie.MatchingIterator<T> mi, Map<T, String> prefixMatches, SourcePosition firstCharPos);

  protected abstract <T extends F> E errorUnmatchedToken(String unmatchedToken, Iterator<LexerTrie.Entry<T>> candidates, Map<T, String> prefixMatches);

  private static final int VALID_TOKEN_END = 1;
  private static final int VALID_TOKEN_PREFIX = 2;
  private static final int INVALID_TOKEN_PREFIX = 3;
  /**
   * At end of input or before whitespace a match ends. If the trie can take the lookahead, the
   * search continues. Otherwise a word character followed by another word character rejects the
   * match, so "or" is not matched inside "orx", while "(" followed by "a" still ends.
   */
  private int tokenEndCase(LexerTrie.MatchingIterator<?> mi, char current) {
    Character lookahead = mySource.lookAhead();
    if (lookahead == null || Character.isWhitespace(lookahead)) {
      // there is no risk that there could be a larger match
      return VALID_TOKEN_END;
    } else {
      if (mi.hasNext(lookahead))
        return VALID_TOKEN_PREFIX;
      else
        return isWordCharacter(current) && isWordCharacter(lookahead) ? INVALID_TOKEN_PREFIX : VALID_TOKEN_END;
    }
  }

  public boolean matchOrBacktrack(Collection<F> expectedToken) {
    return matchOrBacktrackReturnToken(expectedToken) != null;
  }

  /**
   * Restores the saved position and clears the match when nothing, or an unexpected token, is
   * read; whitespace-only input also returns null.
   */
  public F matchOrBacktrackReturnToken(Collection<F> expectedToken) {
    clearMatch();
    SourcePosition pos = mySource.getPosition();
    Either<E, F> t = nextBasicToken(getAllTokens());
    if (t != null && !t.isLeft() && expectedToken.contains(t.right().get()))
      return t.right().get();
    // pos is a copy from getPosition, so the reads above did not move it.
    mySource.setPosition(pos);
    clearMatch();
    return null;
  }

  protected abstract LexerTrie<F> getAllTokens();

  public SourcePosition getPosition() {
    return mySource.getPosition();
  }

  /**
   * Snapshot taken through getPosition, so later reads do not alter it.
   */
  public PositionBackup rememberPosition() {
    return new PositionBackup(mySource, mySource.getPosition());
  }
}
