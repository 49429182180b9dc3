/*
 * Tracks what the parser could have accepted at the furthest point it reached, for use in error
 * messages. Expectations at an earlier position are ignored, those at the same position
 * accumulate, and a later position discards everything recorded before.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.util.lang.SourcePosition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

public class ExpectedTokens {
  @NotNull
  private SourcePosition myExpectingPosition = SourcePosition.start();

  @NotNull
  private final TreeSet<ExprFixedToken> myFixedTokens = new TreeSet<>();

  private boolean myIdentifierExpected;

  private boolean myLiteralExpected;

  public void expectIdentifier(SourcePosition position) {
    if (updatePosition(position)) {
      myIdentifierExpected = true;
    }
  }

  public void expectLiteral(SourcePosition position) {
    if (updatePosition(position)) {
      myLiteralExpected = true;
    }
  }

  public void expectFixedTokens(SourcePosition position, Collection<ExprFixedToken> tokens) {
    if (updatePosition(position)) {
      myFixedTokens.addAll(tokens);
    }
  }

  /**
   * Example: expecting ")" at index 5 and then an identifier at 5 keeps both; a literal at 7 then
   * clears them and keeps only the literal. A false result tells the caller to drop its
   * expectation.
   */
  private boolean updatePosition(SourcePosition position) {
    int positionDifference = position.index() - myExpectingPosition.index();

    if (positionDifference < 0) {
      return false;
    }

    myExpectingPosition = new SourcePosition(position);

    // new position, clear old expectations
    if (positionDifference > 0) {
      myFixedTokens.clear();
      myIdentifierExpected = false;
      myLiteralExpected = false;
    }

    return true;
  }

  @NotNull
  public SourcePosition getExpectingPosition() {
    return myExpectingPosition;
  }

  @NotNull
  public SortedSet<ExprFixedToken> getFixedTokens() {
    // Returns the live set, not a copy, so it reflects later updates.
    return myFixedTokens;
  }

  public boolean isIdentifierExpected() {
    return myIdentifierExpected;
  }

  public boolean isLiteralExpected() {
    return myLiteralExpected;
  }

  /**
   * Lists "identifier", then "value", then the fixed tokens in the set's sort order, joined by
   * commas; the result is empty when nothing is expected.
   */
  @Override
  public String toString() {
    //noinspection TypeMayBeWeakened
    List<String> expected = new ArrayList<>();

    if (myIdentifierExpected) {
      expected.add("identifier");
    }
    if (myLiteralExpected) {
      expected.add("value");
    }
    myFixedTokens.stream().map(Object::toString).forEach(expected::add);

    return String.join(", ", expected);
  }
}
