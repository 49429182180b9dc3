/*
 * Reads tokens on demand from expression source for the parser. Each match method first skips
 * whitespace and comments, recording the comment spans. It then tries its token kind, and on
 * failure restores the position and records in ExpectedTokens what could have appeared at the next
 * character. Fixed tokens come from the ExprFixedToken trie, while identifiers and number or
 * string literals are recognised here. matchUntilFound and matchAny read raw text without skipping
 * anything.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.util.lang.AbstractLexer;
import com.almworks.jira.structure.util.lang.LexerTrie;
import com.almworks.jira.structure.util.lang.PositionAwareCharSource;
import com.almworks.jira.structure.util.lang.SourcePosition;
import com.almworks.structure.commons.util.IntRange;
import com.google.common.base.Predicate;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class ExprLexer extends AbstractLexer<ExprFixedToken, String> {
  private final ExpectedTokens myExpectedTokens = new ExpectedTokens();
  private final SortedSet<IntRange> myCommentRanges = new TreeSet<>();

  public ExprLexer(PositionAwareCharSource source) {
    super(source);
  }

  @Override
  protected LexerTrie<ExprFixedToken> getAllTokens() {
    return ExprFixedToken.FIXED_TOKEN_TRIE;
  }

  public boolean match(ExprFixedToken token) {
    return match(Collections.singleton(token)) == token;
  }

  protected boolean trimLeft() {
    String value = mySource.getSource();
    int start;
    do {
      mySource.skip(SKIP_WS);
      start = mySource.getIdx();
      if (start + 2 >= value.length()) {
        return true; // not enough characters left for a comment
      }
      switch (value.substring(start + 1, start + 3)) {
        case "/*": {
          int finish = value.indexOf("*/", start + 3);
          if (finish < 0) {
            return false;
          }
          myCommentRanges.add(new IntRange(start + 1, finish + 2));
          mySource.skip(finish - start + 1); // skip so that next comment in a row also gets captured
          break;
        }
        case "//": {
          int finish = value.indexOf('\n', start + 3);
          if (finish < 0) {
            finish = value.length();
          }
          // The range ends at the newline, which stays unread and is skipped as whitespace on the
          // next pass; with no newline the range runs to the end of the source.
          myCommentRanges.add(new IntRange(start + 1, finish));
          mySource.skip(finish - start - 1); // skip so that next comment in a row also gets captured
          break;
        }
      }
    } while (mySource.getIdx() != start);
    return true;
  }

  public ExprFixedToken match(Set<ExprFixedToken> tokenSet) {
    if (!trimLeft()) {
      return null;
    }
    ExprFixedToken r = matchOrBacktrackReturnToken(tokenSet);
    if (r == null) {
      myExpectedTokens.expectFixedTokens(getNextCharPosition(), tokenSet);
    }
    return r;
  }

  /**
   * Reads one character without skipping anything to learn its position, then rewinds, leaving the
   * lexer where it was.
   */
  private SourcePosition getNextCharPosition() {
    SourcePosition position = mySource.getPosition();
    mySource.nextChar(PositionAwareCharSource.SKIP_NOTHING);
    SourcePosition result = mySource.getPosition();
    mySource.setPosition(position);
    return result;
  }

  /**
   * Identifiers are ASCII only: they start with a letter or underscore and continue with letters,
   * digits or underscores, so "_a1" matches and "1a" does not.
   */
  private static final Predicate<? super Character> IDENTIFIER_FIRST_LETTER =
    c -> c != null && ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_');
  private static final Predicate<? super Character> IDENTIFIER_LETTER =
    c -> c != null && (IDENTIFIER_FIRST_LETTER.apply(c) || (c >= '0' && c <= '9'));
  private static final int MAX_IDENTIFIER_LENGTH = 64;

  public String matchIdentifier() {
    if (!trimLeft()) {
      return null;
    }
    clearMatch();
    SourcePosition beforeIdentifier = mySource.getPosition();
    if (mySource.skip(IDENTIFIER_FIRST_LETTER)) {
      mySource.skip(IDENTIFIER_LETTER);
      String identifier = mySource.getRegion(beforeIdentifier);
      // A name longer than 64 characters is rejected whole rather than cut short, and the source
      // is rewound.
      if (identifier.length() > 0 && identifier.length() <= MAX_IDENTIFIER_LENGTH) {
        setMatch(beforeIdentifier);
        return identifier;
      }
    }
    mySource.setPosition(beforeIdentifier);
    myExpectedTokens.expectIdentifier(getNextCharPosition());
    return null;
  }

  public ExpectedTokens getExpectedTokens() {
    return myExpectedTokens;
  }

  public SortedSet<IntRange> getCommentRanges() {
    return myCommentRanges;
  }

  public ExprValue matchLiteral() {
    if (!trimLeft()) {
      return null;
    }
    clearMatch();
    SourcePosition beforeLiteral = mySource.getPosition();
    LiteralSearcher searcher = new LiteralSearcher();
    mySource.skip(searcher);
    ExprValue value = searcher.extract();
    if (value != null) {
      setMatch(beforeLiteral);
      return value;
    } else {
      mySource.setPosition(beforeLiteral);
      myExpectedTokens.expectLiteral(getNextCharPosition());
      return null;
    }
  }

  /**
   * Acts as a state machine over one literal: digits with at most one dot, or text between
   * matching quotes. The searcher is fed characters until it returns false, and extract then
   * judges its final state.
   */
  private static class LiteralSearcher implements Predicate<Character> {
    private static final int INIT = 0;
    private static final int NUMBER = 1;
    private static final int DOT = 2;
    private static final int NUMBER_AFTER_DOT = 3;
    private static final int OPEN_QUOTE = 4;
    private static final int TEXT = 5;
    private static final int ESCAPE = 6;
    private static final int END_STRING = 8;
    private static final int INVALID_CHAR_TRAILING_NUMBER = 9;

    private int myState = INIT;
    /**
     * The opening quote character. A left curly double quote is closed by the right one, and any
     * other quote is closed by itself.
     */
    private char myQuoteChar;

    private final StringBuilder myLiteral = new StringBuilder();
    private static final char LEFT_DOUBLE_QUOTE = '“';
    private static final char RIGHT_DOUBLE_QUOTE = '”';

    @Override
    public boolean apply(@Nullable Character c) {
      if (c == null) {
        return false;
      }
      switch (myState) {
        case INIT: {
          if (Character.isDigit(c)) {
            myState = NUMBER;
          } else if (c == '.') {
            // A leading dot is allowed, so ".5" reads as a number. "12." ends in state DOT and is
            // rejected by extract.
            myState = DOT;
          } else if (c == '\'' || c == '"' || c == LEFT_DOUBLE_QUOTE) {
            myState = OPEN_QUOTE;
            myQuoteChar = c;
          } else {
            return false;
          }
          break;
        }
        case NUMBER:
        case NUMBER_AFTER_DOT: {
          if (c == '.' && myState == NUMBER) {
            myState = DOT;
          } else if (!Character.isDigit(c)) {
            if (Character.isLetter(c) || c == '_') {
              // A letter or underscore right after the digits, as in "12abc", makes the whole
              // literal invalid.
              myState = INVALID_CHAR_TRAILING_NUMBER;
            }
            return false;
          }
          break;
        }
        case DOT: {
          if (Character.isDigit(c)) {
            myState = NUMBER_AFTER_DOT;
          } else {
            return false;
          }
          break;
        }
        case OPEN_QUOTE:
        case TEXT: {
          if (c == '\\') {
            myState = ESCAPE;
          } else if (isClosingQuoteChar(c)) {
            myState = END_STRING;
          } else {
            myState = TEXT;
          }
          break;
        }
        case ESCAPE: {
          // Only a backslash or the current quote can be escaped: 'it\'s' gives it's, while 'a\tb'
          // keeps the backslash and t as two characters.
          if (c != '\\' && c != myQuoteChar) {
            // unknown escape sequence, preserve
            myLiteral.append('\\');
          }
          myState = TEXT;
          break;
        }
        case END_STRING:
        case INVALID_CHAR_TRAILING_NUMBER: {
          return false;
        }
        default:
          throw new AssertionError("myState = " + myState);
      }
      // Opening and closing quotes and the escape backslash are never stored.
      if (myState != OPEN_QUOTE && myState != ESCAPE && myState != END_STRING) {
        myLiteral.append(c);
      }
      return true;
    }

    private boolean isClosingQuoteChar(Character c) {
      return myQuoteChar == LEFT_DOUBLE_QUOTE ?
        c == RIGHT_DOUBLE_QUOTE :
        c == myQuoteChar;
    }

    @Nullable
    public ExprValue extract() {
      try {
        switch (myState) {
          case NUMBER:
          case NUMBER_AFTER_DOT:
            // Unfinished states, such as a trailing dot or an open string, and invalid states give
            // null.
            return ExprValue.of(new BigDecimal(myLiteral.toString(), ExprExecutorUtil.MATH_CONTEXT));
          case END_STRING:
            return ExprValue.of(myLiteral.toString());
          default:
            return null;
        }
      } catch (NumberFormatException e) {
        return null;
      }
    }
  }

  public String matchUntilFound(String pattern) {
    return matchUntilFound(Pattern.compile(pattern));
  }

  /**
   * Reads raw text, with no skipping of whitespace or comments, from the next unread character up
   * to the first match of the pattern; the matched text itself stays unread. Returns null at the
   * end of input or when there is no match, leaving the position unchanged.
   */
  public String matchUntilFound(Pattern pattern) {
    clearMatch();
    SourcePosition beforeMatch = mySource.getPosition();
    String sourceString = mySource.getSource();
    int nextIndex = beforeMatch.index() + 1;
    if (nextIndex >= sourceString.length()) {
      return null;
    }
    Matcher matcher = pattern.matcher(sourceString);
    if (matcher.find(nextIndex)) {
      // Steps back one from the match start so that the match's first character is the next one
      // read.
      mySource.setPosition(SourcePosition.ofIndex(matcher.start() - 1, mySource.getSource()));
      setMatch(beforeMatch);
      return mySource.getRegion(beforeMatch);
    } else {
      return null;
    }
  }

  @Override
  protected <T extends ExprFixedToken> String errorPrematureEnd(LexerTrie.MatchingIterator<T> iterator, Map<T, String> prefixMatches, SourcePosition firstCharPos) {
    return "";
  }

  @Override
  protected <T extends ExprFixedToken> String errorUnmatchedToken(String unmatchedToken, Iterator<LexerTrie.Entry<T>> candidates, Map<T, String> prefixMatches) {
    return "";
  }

  /**
   * Whitespace and comments are skipped first, so a trailing comment does not count as more input.
   */
  public boolean canAdvance() {
    trimLeft();
    return mySource.lookAhead() != null;
  }

  /**
   * Takes the next count characters as they are, with no trimming, and returns null when skip
   * reports that they cannot be read.
   */
  public String matchAny(int count) {
    SourcePosition beforeMatch = mySource.getPosition();
    if (!mySource.skip(count)) {
      return null;
    }
    return mySource.getRegion(beforeMatch);
  }
}
