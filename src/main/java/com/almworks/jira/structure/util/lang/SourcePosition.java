package com.almworks.jira.structure.util.lang;

import org.jetbrains.annotations.NotNull;

/**
 * A place in a source text: the index of the char read last (-1 before the first one), its line
 * (first line is 1) and its column (the count of chars read on that line, so the first char of a
 * line is at column 1).
 */
public class SourcePosition {
  private int myIndex;
  private int myLine;
  private int myCol;
  private boolean myAfterNewline;

  public SourcePosition(int index, int line, int col) {
    myIndex = index;
    myLine = line;
    myCol = col;
  }

  public SourcePosition(@NotNull SourcePosition position) {
    this(position.myIndex, position.myLine, position.myCol);
    myAfterNewline = position.myAfterNewline;
  }

  @NotNull
  public static SourcePosition start() {
    return new SourcePosition(-1, 1, 0);
  }

  /**
   * The position after reading the source up to and including the char at index.
   */
  @NotNull
  public static SourcePosition ofIndex(int index, @NotNull String source) {
    SourcePosition position = start();
    while (position.myIndex < index && position.myIndex < source.length()) {
      position.advanceIndex();
      position.proceed(position.myIndex < source.length() ? source.charAt(position.myIndex) : '\0');
    }
    return position;
  }

  /**
   * @param line first line is 1
   * @param col the column as {@link PositionAwareCharSource#offsetToIdx} takes it
   */
  @NotNull
  public static SourcePosition ofPosition(int line, int col, @NotNull String source) {
    if (line < 1 || col < 0) return start();
    int index = new PositionAwareCharSource(source).offsetToIdx(0, line, col);
    return ofIndex(Math.min(index, source.length()), source);
  }

  public int index() {
    return myIndex;
  }

  public int getLine() {
    return myLine;
  }

  public int getCol() {
    return myCol;
  }

  public void advanceIndex() {
    myIndex++;
  }

  /**
   * Counts the char now at the index: a char after a line break starts a new line.
   */
  public void proceed(char c) {
    if (myAfterNewline) {
      myLine++;
      myCol = 1;
    } else {
      myCol++;
    }
    myAfterNewline = c == '\n';
  }

  /**
   * Moves to the first char not read yet, where a problem is shown to the user; stays at the end.
   */
  @NotNull
  public SourcePosition toUserFriendlyForm(@NotNull String source) {
    if (myIndex < source.length()) {
      advanceIndex();
      proceed(myIndex < source.length() ? source.charAt(myIndex) : '\0');
    }
    return this;
  }

  @Override
  public String toString() {
    return myIndex + "(" + myLine + ":" + myCol + ")";
  }
}
