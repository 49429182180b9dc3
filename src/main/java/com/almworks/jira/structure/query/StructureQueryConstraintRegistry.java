package com.almworks.jira.structure.query;

import com.almworks.jira.structure.util.lang.LexerTrie;

/**
 * Source of the custom constraint names known to the SJQL lexer.
 */
public interface StructureQueryConstraintRegistry {
  /**
   * Fetches the constraint names of the currently available extensions.
   * @return trie of constraint tokens by name
   */
  public LexerTrie<SjqlConstraintToken> getTrie();
}
