/*
 * Represents a token identified by a fixed text, optionally canonicalized to lower camel case;
 * equality, hashing, ordering and toString all use that canonical text. CANONICAL_REPRESENTATION
 * maps an SjqlBasicToken to its canonical text and null to null.
 */
package com.almworks.jira.structure.util.lang;

import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.query.SjqlBasicToken;

import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class FixedToken implements Comparable<FixedToken> {
  public static final La<SjqlBasicToken, String> CANONICAL_REPRESENTATION = new La<SjqlBasicToken, String>() {
    @Override
    public String la(@Nullable SjqlBasicToken token) {
      return token == null ? null : token.getCanonicalRepresentation();
    }
  };

  private final String myCanonicalRepresentation;

  public FixedToken(String representation, boolean canonicalize) {
    if (representation == null)
      throw new IllegalArgumentException("null representation");
    myCanonicalRepresentation = canonicalize ? canonicalize(representation) : representation;
  }

  /**
   * Lowercases, then replaces each underscore and the letter after it by that letter in upper
   * case: "ORDER_BY" gives "orderBy". An underscore at index 0 stops all conversion, and a
   * trailing one is kept.
   */
  protected static String canonicalize(String rep) {
    rep = rep.toLowerCase(Locale.ROOT);
    int underscore = rep.indexOf("_");
    while (underscore > 0 && underscore < rep.length() - 1) {
      rep = rep.substring(0, underscore) + Character.toUpperCase(rep.charAt(underscore + 1)) + rep.substring(underscore + 2);
      // The search restarts at the replaced position, so consecutive underscores are handled in
      // turn.
      underscore = rep.indexOf("_", underscore);
    }
    return rep;
  }

  public String getCanonicalRepresentation() {
    return myCanonicalRepresentation;
  }

  @Override
  public int compareTo(FixedToken o) {
    return myCanonicalRepresentation.compareTo(o.getCanonicalRepresentation());
  }

  @Override
  public String toString() {
    return myCanonicalRepresentation;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Exact class comparison: instances of different subclasses with the same text are unequal,
    // though compareTo ranks them as equal.
    if (o == null || getClass() != o.getClass()) return false;
    FixedToken that = (FixedToken) o;
    return Objects.equals(myCanonicalRepresentation, that.myCanonicalRepresentation);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myCanonicalRepresentation);
  }
}
