/*
 * Implements one binary-operator precedence level. Operands are parsed with the next rule, then
 * each following operator and operand pair is collected and folded into nested function nodes in
 * the acceptor. If an operator's right operand fails, the operator is rewound and left unconsumed,
 * and the rule still succeeds with what it has. A run of the same commutative operator becomes one
 * call with several arguments instead of a chain.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.util.lang.PositionBackup;
import com.almworks.structure.commons.util.IntRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.NotNull;

class RuleInfixOperator extends ExprParserRule {
  /**
   * The rule used for every operand of this level.
   */
  private final ExprParserRule myNextRule;
  private final Set<ExprFixedToken> myOperatorSet;


  public RuleInfixOperator(ExprParserRule nextRule, ExprFixedToken... tokens) {
    myNextRule = nextRule;
    // LinkedHashSet drops duplicate tokens and keeps the given order for matching and toString.
    myOperatorSet = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(tokens)));
  }

  @Override
  public String toString() {
    return "Operators" + myOperatorSet;
  }

  @Override
  boolean match(@NotNull ExprNodeBuilder acceptor, ExprLexer lexer) {
    if (!myNextRule.match(acceptor, lexer)) {
      return false;
    }
    // sequence stays null when no operator follows, so a lone operand passes through unchanged.
    List<Triple<ExprFixedToken, ExprNodeBuilder, IntRange>> sequence = null;
    while (true) {
      PositionBackup backup = lexer.rememberPosition();
      ExprFixedToken token = lexer.match(myOperatorSet);
      if (token == null) {
        break;
      }
      IntRange range = lexer.getLastMatchRange();
      ExprNodeBuilder node = new ExprNodeBuilder();
      if (!myNextRule.match(node, lexer)) {
        backup.restorePosition();
        break;
      }
      if (sequence == null) {
        sequence = new ArrayList<>();
      }
      sequence.add(Triple.of(token, node, range));
    }
    if (sequence != null) {
      combine(acceptor, sequence);
    }
    return true;
  }

  private void combine(ExprNodeBuilder acceptor, List<Triple<ExprFixedToken, ExprNodeBuilder, IntRange>> sequence) {
    List<ExprNodeBuilder> arguments = new ArrayList<>();
    // i moves forward by the size of each group. For "a op b op c x d" with op commutative, i=0
    // groups [b, c] into op(a, b, c), then i=2 handles d and gives x(op(a, b, c), d).
    for (int i = 0; i < sequence.size(); i += arguments.size()) {
      Triple<ExprFixedToken, ExprNodeBuilder, IntRange> next = sequence.get(i);
      ExprFixedToken operator = next.getLeft();
      IntRange range = next.getRight();
      arguments.clear();
      arguments.add(next.getMiddle());
      if (ExprFixedToken.COMMUTATIVE.test(operator)) {
        for (int j = i + 1; j < sequence.size(); j++) {
          Triple<ExprFixedToken, ExprNodeBuilder, IntRange> triple = sequence.get(j);
          if (triple.getLeft() != operator) {
            break;
          }
          arguments.add(triple.getMiddle());
          // A merged call covers several operator tokens, so it gets IntRange.ZERO instead of one
          // operator's range.
          range = IntRange.ZERO;
        }
      }
      acceptor.lift(ExprFixedToken.FUNCTIONS.get(operator), range);
      arguments.forEach(acceptor::addArgument);
    }
  }
}
