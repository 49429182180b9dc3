/*
 * Defines the fixed keyword and operator tokens of the SJQL lexer as constants. Each constant
 * registers all of its spellings in one shared trie, which serves both lexing and keyword checks.
 * Relation mnemonics come from spelling lists that issueOr and selfOr expand into prefixed and
 * suffixed forms, so ISSUE_OR_CHILD accepts "issue_or_child", "children_or_issues" and so on.
 * Static initialisation order matters: the lists must exist before the tokens that read them, and
 * STANDARD_TOKEN_SET is built only after every constant has registered. pickSpellingVariant
 * chooses how to print a token so it matches the letter case the user typed.
 */
package com.almworks.jira.structure.query;

import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.util.lang.FixedToken;
import com.almworks.jira.structure.util.lang.LexerTrie;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SjqlBasicToken extends FixedToken {
  /**
   * Maps every spelling of every standard token to that token. The constructors fill it as the
   * constants below are initialised, so it must be declared above them.
   */
  static final LexerTrie<SjqlBasicToken> STANDARD_TOKEN_TRIE = LexerTrie.create();

  public static final SjqlBasicToken OR = new SjqlBasicToken("or", "||", "|");
  public static final SjqlBasicToken AND = new SjqlBasicToken("and", "&&", "&");
  public static final SjqlBasicToken NOT = new SjqlBasicToken("not", "!");
  public static final SjqlBasicToken LPAREN = new SjqlBasicToken("(");
  public static final SjqlBasicToken RPAREN = new SjqlBasicToken(")");
  public static final SjqlBasicToken LBRACKET = new SjqlBasicToken("[");
  public static final SjqlBasicToken RBRACKET = new SjqlBasicToken("]");
  public static final SjqlBasicToken COMMA = new SjqlBasicToken(",");
  public static final SjqlBasicToken IN = new SjqlBasicToken("in");
  public static final SjqlBasicToken IS = new SjqlBasicToken("is");
  public static final SjqlBasicToken EQ = new SjqlBasicToken("=");
  public static final SjqlBasicToken NOT_EQ = new SjqlBasicToken("!=");
  public static final SjqlBasicToken OF = new SjqlBasicToken("of");

  /**
   * Spelling lists shared by the plain, issue_or and self_or tokens. They must be initialised
   * before the constants that read them, which is why they sit above those constants.
   */
  private static final List<String> child_representations = Lists.newArrayList("child", "children", "sub_issue", "sub_issues");
  private static final List<String> descendant_representations = Lists.newArrayList("descendant", "descendants");
  private static final List<String> parent_representations = Lists.newArrayList("parent", "parents");
  private static final List<String> ancestor_representations = Lists.newArrayList("ancestor", "ancestors");
  private static final List<String> root_representations = Lists.newArrayList("root", "roots");
  private static final List<String> leaf_representations = Lists.newArrayList("leaf", "leaves");
  private static final List<String> preceding_sibling_representations = Lists.newArrayList("preceding_sibling", "prev_sibling", "previous_sibling", "preceding_siblings", "prev_siblings", "previous_siblings");
  private static final List<String> following_sibling_representations = Lists.newArrayList("following_sibling", "next_sibling", "following_siblings", "next_siblings");
  private static final List<String> sibling_representations = Lists.newArrayList("sibling", "siblings");

  public static final SjqlBasicToken EMPTY = new SjqlBasicToken("empty", "null");
  public static final SjqlBasicToken ISSUE = new SjqlBasicToken("issue", "issues");
  public static final SjqlBasicToken SELF = new SjqlBasicToken("self");

  // mnemonics for flat queries
  public static final SjqlBasicToken CHILD = new SjqlBasicToken(child_representations);
  public static final SjqlBasicToken PARENT = new SjqlBasicToken(parent_representations);
  public static final SjqlBasicToken DESCENDANT = new SjqlBasicToken(descendant_representations);
  public static final SjqlBasicToken ANCESTOR = new SjqlBasicToken(ancestor_representations);

  // mnemonics for trees / trunks
  public static final SjqlBasicToken ISSUE_OR_CHILD = new SjqlBasicToken(issueOr(child_representations));
  public static final SjqlBasicToken ISSUE_OR_PARENT = new SjqlBasicToken(issueOr(parent_representations));
  public static final SjqlBasicToken ISSUE_OR_DESCENDANT = new SjqlBasicToken(issueOr(descendant_representations));
  public static final SjqlBasicToken ISSUE_OR_ANCESTOR = new SjqlBasicToken(issueOr(ancestor_representations));
  public static final SjqlBasicToken SELF_OR_CHILD = new SjqlBasicToken(selfOr(child_representations));
  public static final SjqlBasicToken SELF_OR_PARENT = new SjqlBasicToken(selfOr(parent_representations));
  public static final SjqlBasicToken SELF_OR_DESCENDANT = new SjqlBasicToken(selfOr(descendant_representations));
  public static final SjqlBasicToken SELF_OR_ANCESTOR = new SjqlBasicToken(selfOr(ancestor_representations));

  // structure relation mnemonics
  public static final SjqlBasicToken LEAF = new SjqlBasicToken(leaf_representations);
  public static final SjqlBasicToken ROOT = new SjqlBasicToken(root_representations);
  public static final SjqlBasicToken PRECEDING_SIBLING = new SjqlBasicToken(preceding_sibling_representations);
  public static final SjqlBasicToken FOLLOWING_SIBLING = new SjqlBasicToken(following_sibling_representations);
  public static final SjqlBasicToken SIBLING = new SjqlBasicToken(sibling_representations);
  public static final SjqlBasicToken ISSUE_OR_PRECEDING_SIBLING = new SjqlBasicToken(issueOr(preceding_sibling_representations));
  public static final SjqlBasicToken ISSUE_OR_FOLLOWING_SIBLING = new SjqlBasicToken(issueOr(following_sibling_representations));
  public static final SjqlBasicToken ISSUE_OR_SIBLING = new SjqlBasicToken(issueOr(sibling_representations));
  public static final SjqlBasicToken SELF_OR_PRECEDING_SIBLING = new SjqlBasicToken(selfOr(preceding_sibling_representations));
  public static final SjqlBasicToken SELF_OR_FOLLOWING_SIBLING = new SjqlBasicToken(selfOr(following_sibling_representations));
  public static final SjqlBasicToken SELF_OR_SIBLING = new SjqlBasicToken(selfOr(sibling_representations));

  /**
   * Expands each spelling four ways: "child" gives "issue_or_child", "issues_or_child",
   * "child_or_issue" and "child_or_issues". The first result, the issue_or_ prefix on the first
   * spelling, becomes the token's main representation.
   */
  private static Iterable<String> issueOr(Iterable<String> representations) {
    return Iterables.concat(
      Iterables.transform(representations, surround("issue_or_", "")),
      Iterables.transform(representations, surround("issues_or_", "")),
      Iterables.transform(representations, surround("", "_or_issue")),
      Iterables.transform(representations, surround("", "_or_issues")));
  }

  /**
   * Adds the self_or_ prefix to every spelling first, then the _or_self suffix, so "parent" yields
   * "self_or_parent" and "parent_or_self".
   */
  private static Iterable<String> selfOr(Iterable<String> representations) {
    return Iterables.concat(
      Iterables.transform(representations, surround("self_or_", "")),
      Iterables.transform(representations, surround("", "_or_self")));
  }

  /**
   * The returned function wraps a spelling between the prefix and the suffix. The
   * Iterables.transform views above apply it lazily each time they are iterated.
   */
  private static Function<String, String> surround(@NotNull final String prefix, @NotNull final String suffix) {
    return new Function<String, String>() {
      @Override
      public String apply(@Nullable String representation) {
        return prefix + representation + suffix;
      }
    };
  }


  /**
   * Built from the trie only after every constant above has registered its spellings.
   */
  public static final SortedSet<SjqlBasicToken> STANDARD_TOKEN_SET = Util.treeSet(STANDARD_TOKEN_TRIE);

  private SjqlBasicToken(String... representations) {
    this(Arrays.asList(representations));
  }

  /**
   * The first spelling is handed to FixedToken as the main representation. Every spelling then
   * goes into the trie, and any spelling containing an underscore also goes in canonicalized.
   */
  private SjqlBasicToken(Iterable<String> representations) {
    this(representations.iterator().next(), true);
    for(String representation : representations) {
      addRepresentation(representation);
      if (representation.contains("_"))
        addRepresentation(canonicalize(representation));
    }
  }

  /**
   * Lets subclasses build a token from one representation and choose canonicalization; this path
   * adds nothing to the standard trie.
   */
  protected SjqlBasicToken(String representation, boolean canonicalize) {
    super(representation, canonicalize);
  }

  /**
   * Checks the name against the registered spellings of the standard tokens. Tokens made through
   * the protected constructor, such as constraint tokens, are not in the trie.
   */
  public static boolean isSjqlKeyword(String name) {
    return !STANDARD_TOKEN_TRIE.match(name).matchFailed();
  }

  private void addRepresentation(String representation) {
    LexerTrie.Entry<SjqlBasicToken> prev = STANDARD_TOKEN_TRIE.put(representation, this);
    // Two different tokens must never share a spelling. Re-adding a spelling to the same token is
    // allowed, which happens when canonicalize returns the spelling unchanged.
    assert prev == null || prev.getValue() == this : prev + " " + this;
  }

  /**
   * Infers the case from the typed prefix. A prefix of two or more characters whose letters are
   * all upper case means all caps, and an upper-case first character means capitalize. "CH" sets
   * both flags true, "Ch" gives false and true, and "c" or "" gives both false. Non-letters are
   * skipped but still use up the first position, so in "_a" the first letter is not checked.
   */
  public static String pickSpellingVariant(String usedPrefix, SjqlBasicToken token, Iterable<String> variants) {
    boolean allUpper = false;
    boolean firstCapitalized = false;
    if (!usedPrefix.isEmpty()) {
      if (usedPrefix.length() > 1)
        allUpper = true;
      firstCapitalized = true;
      boolean first = true;
      for (char c : usedPrefix.toCharArray()) {
        if (Character.isLetter(c)) {
          boolean upper = Character.isUpperCase(c);
          allUpper &=upper;
          firstCapitalized &= (!first || upper);
        }
        first = false;
      }
    }
    String variant = pickVariant(token, variants, allUpper);
    return transformCase(variant, allUpper, firstCapitalized);
  }

  /**
   * Puts the canonical spelling first when it is among the variants, so it wins. It then returns
   * the first variant with an underscore when all caps is wanted, or without one otherwise,
   * falling back to the first variant. For example, with "sub_issues" and "children", lower-case
   * typing returns "children" and all caps returns "sub_issues". Variants must not be empty,
   * because the fallback is read with get().
   */
  private static String pickVariant(SjqlBasicToken token, Iterable<String> variants, boolean allUpper) {
    String canonicalVariant = token.getCanonicalRepresentation();
    if (La.isEqual(canonicalVariant).any(variants))
      variants = Iterables.concat(Collections.singleton(canonicalVariant), variants);
    String first = com.atlassian.streams.api.common.Iterables.first(variants).get();
    Predicate<CharSequence> allowUnderscores = Predicates.containsPattern("_");
    if (!allUpper)
      allowUnderscores = Predicates.not(allowUnderscores);
    return com.atlassian.streams.api.common.Iterables.first(Iterables.filter(variants, allowUnderscores)).getOrElse(first);
  }

  /**
   * Locale.ROOT keeps upper-casing independent of the default locale; capitalizing changes only
   * the first character.
   */
  private static String transformCase(String variant, boolean allUpper, boolean firstCapitalized) {
    if (allUpper)
      return variant.toUpperCase(Locale.ROOT);
    if (firstCapitalized)
      return Character.toUpperCase(variant.charAt(0)) + variant.substring(1);
    return variant;
  }
}
