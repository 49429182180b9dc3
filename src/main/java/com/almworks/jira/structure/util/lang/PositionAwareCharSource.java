/*
 * Reads a string one character at a time and tracks the reader's place in a mutable SourcePosition
 * whose index is the last character read. nextChar, skip and lookAhead move or peek from that
 * index. getPosition hands out copies so callers can save a place, and setPosition adopts a given
 * position to rewind. Region and offset helpers convert between saved positions, substrings and
 * line-column coordinates.
 */
package com.almworks.jira.structure.util.lang;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import org.jetbrains.annotations.NotNull;

public class PositionAwareCharSource {
  public static final Predicate<Character> SKIP_NOTHING = Predicates.alwaysFalse();

  private final String mySource;
  /**
   * Mutated in place by nextChar and skip.
   */
  private SourcePosition myPos;

  public PositionAwareCharSource(String source) {
    this(source, SourcePosition.start());
  }

  PositionAwareCharSource(String source, SourcePosition pos) {
    mySource = source;
    myPos = pos;
  }

  /**
   * Moves to the next character and keeps going while isSkip accepts it, returning the character
   * it stops on or null at end; on "a b" positioned at 'a', nextChar(SKIP_WS) passes ' ' and
   * returns 'b'.
   */
  public Character nextChar(Predicate<? super Character> isSkip) {
    final int sourceLen = mySource.length();
    if (myPos.index() < sourceLen) {
      myPos.advanceIndex();
      while (myPos.index() < sourceLen) {
        char c = mySource.charAt(myPos.index());
        myPos.proceed(c);
        if (!isSkip.apply(c))
          break;
        myPos.advanceIndex();
      }
      // Reaching the end is recorded with '\0' in the position.
      if (myPos.index() == sourceLen)
        myPos.proceed('\0');
    }
    return myPos.index() >= sourceLen ? null : mySource.charAt(myPos.index());
  }

  /**
   * Unlike nextChar, only peeks at the following character and stops before the first one isSkip
   * rejects; returns whether the position moved.
   */
  public boolean skip(Predicate<? super Character> isSkip) {
    boolean posChanged = false;
    final int sourceLen = mySource.length();
    while (myPos.index() + 1 < sourceLen) {
      char c = mySource.charAt(myPos.index() + 1);
      if (!isSkip.apply(c))
        break;
      else {
        myPos.advanceIndex();
        myPos.proceed(c);
        posChanged = true;
      }
    }
    // If skipping consumed the last character, the position moves past the end, the same end state
    // nextChar reaches.
    if (posChanged && myPos.index() + 1 == sourceLen) {
      myPos.advanceIndex();
      myPos.proceed('\0');
    }
    return posChanged;
  }

  /**
   * Advances up to count characters; on "abc" at index 0, skip(5) moves to 1, then 2, then past
   * the end.
   */
  public boolean skip(int count) {
    boolean posChanged = false;
    final int sourceLen = mySource.length();
    for (int i = 0; i < count; i++) {
      if (myPos.index() + 1 < sourceLen) {
        char c = mySource.charAt(myPos.index() + 1);
        myPos.advanceIndex();
        myPos.proceed(c);
        posChanged = true;
      } else
        break;
    }
    if (posChanged && myPos.index() + 1 == sourceLen) {
      myPos.advanceIndex();
      myPos.proceed('\0');
    }
    return posChanged;
  }

  public Character lookAhead() {
    // Character after the current index, without moving; null at end.
    return myPos.index() + 1 < mySource.length() ? mySource.charAt(myPos.index() + 1) : null;
  }

  public void setPosition(@NotNull SourcePosition pos) {
    // Adopts pos itself, not a copy, so later reads advance that object.
    myPos = pos;
  }

  @NotNull
  public SourcePosition getPosition() {
    // Returns a copy, so later reads do not change a position the caller saved.
    return new SourcePosition(myPos);
  }

  public int getIdx() {
    return myPos.index();
  }

  @NotNull
  public SourcePosition getUserFriendlyPosition() {
    return new SourcePosition(myPos).toUserFriendlyForm(mySource);
  }

  public String getRegion(@NotNull SourcePosition savedPos, int startOffset, int endOffset) {
    // Both bounds are clamped to the source length.
    final int start = Math.min(mySource.length(), savedPos.index() + startOffset);
    final int end = Math.min(mySource.length(), myPos.index() + endOffset);
    return mySource.substring(start, end);
  }

  public String getRegion(@NotNull SourcePosition savedPos) {
    // Characters after savedPos through the current one: saved index 2 and current index 5 give
    // substring(3, 6).
    return getRegion(savedPos, 1, 1);
  }

  public String getSource() {
    return mySource;
  }

  /**
   * @param ln must be a user-friendly line, first line is 1
   * @param col user-friendly column (first index is 0)
   * @return index in the source, where the column begins
   */
  public int offsetToIdx(int startIdx, int ln, int col) {
    // At the very end there is nothing to scan, so startIdx is returned.
    if (startIdx == mySource.length())
      return startIdx;
    // Scans a copy of the text starting at startIdx, stopping on a newline for each line after the
    // first, then adds col; for "ab\ncd" with ln 2 it stops on the newline at 2 and returns
    // startIdx + 2 + col.
    PositionAwareCharSource s = new PositionAwareCharSource(mySource.substring(startIdx));
    for (; ln > 1; ln--) {
      // moves to the next line break
      s.nextChar(Predicates.not(Predicates.equalTo('\n')));
    }
    return startIdx + s.myPos.index() + col;
  }

  @Override
  public String toString() {
    return "{" + mySource + "} " + myPos;
  }
}
