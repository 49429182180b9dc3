/*
 * Walks an expression tree and collects localized errors keyed by source range, without changing
 * the tree. beforeScan and afterScan keep a stack of the nodes enclosing the current one, which
 * visitVariable searches for bindings, aggregations and implicit lambdas. The checks cover
 * lambda-valued locals named like a function, locals or lambda parameters used inside an
 * aggregation, $ outside an implicit lambda, repeated lambda parameter names, and aggregation
 * modifiers and query text. Errors are stored in one map, so a later error for the same range
 * replaces an earlier one.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.expr.parser.ExprParseResult;
import com.almworks.jira.structure.expr.parser.TraverseVisitor;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.util.lang.StructureParseException;
import com.almworks.structure.commons.util.IntRange;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValidationVisitor extends TraverseVisitor {
  private final Map<ExprNode, IntRange> myRanges;
  private final Map<ExprNode, List<IntRange>> myParameterRanges;
  private final ExprFunctionProvider myFunctionProvider;
  private final ExprAggregationProvider myAggregationProvider;
  /**
   * ArrayDeque.push adds at the head, so iteration runs from the current node outward toward the
   * root.
   */
  private final ArrayDeque<ExprNode> nodeStack = new ArrayDeque<>();
  private final Map<IntRange, I18nText> validationErrors = new HashMap<>();

  private ValidationVisitor(Map<ExprNode, IntRange> ranges, Map<ExprNode, List<IntRange>> parameterRanges, ExprFunctionProvider functionProvider, ExprAggregationProvider aggregationProvider) {
    assert ranges != null;
    assert parameterRanges != null;
    myFunctionProvider = functionProvider;
    myAggregationProvider = aggregationProvider;
    myRanges = ranges;
    myParameterRanges = parameterRanges;
  }

  /**
   * Returns the visitor's own map; it is empty when nothing failed.
   */
  public static Map<IntRange, I18nText> validate(ExprParseResult result, ExprFunctionProvider functionProvider, ExprAggregationProvider aggregationProvider) {
    ValidationVisitor visitor = new ValidationVisitor(result.getRanges(), result.getParameterRanges(), functionProvider, aggregationProvider);
    visitor.scan(result.getRootNode());
    return visitor.validationErrors;
  }

  @Override
  public void beforeScan(ExprNode node) {
    nodeStack.push(node);
  }

  @Override
  public void afterScan(ExprNode node) {
    nodeStack.pop();
  }

  @Override
  public Void visitVariableDeclaration(ExprNode.VariableDeclaration v) {
    // check that variable name doesn't coincide with a system function name
    if (v.getValue() instanceof ExprNode.Lambda && myFunctionProvider.getFunction(v.getName()) != null) {
      // The error goes to the range of the top of the node stack, which at this point is the
      // declaration itself.
      emitError("s.expr.error.illegal-lambda-name", v.getName(), v.getValue().toString());
    }
    // The declaration is taken off the stack while its value is scanned, so a reference in the
    // value does not resolve to this declaration. It is pushed back for the expression so the
    // later pop in afterScan stays balanced.
    nodeStack.pop();
    scan(v.getValue());
    nodeStack.push(v);
    scan(v.getExpression());
    return null;
  }

  @Override
  public Void visitVariable(ExprNode.Variable v) {
    boolean inAggregationContext = false;

    // Searches outward for the nearest binding of the name. If an Aggregation appears before that
    // binding, the variable is bound outside the aggregation but used inside it, and an error is
    // emitted.
    for (ExprNode node : nodeStack) {
      if (node instanceof ExprNode.Aggregation) {
        inAggregationContext = true;
        continue;
      }
      if (node instanceof ExprNode.VariableDeclaration) {
        ExprNode.VariableDeclaration decl = (ExprNode.VariableDeclaration) node;
        if (!decl.getName().equals(v.getName())) continue;
        if (inAggregationContext) emitError("s.expr.error.local-in-aggr", v.getName());
      }
      else if (node instanceof ExprNode.Lambda) {
        ExprNode.Lambda lambda = (ExprNode.Lambda) node;
        if (!lambda.getParameters().contains(v.getName())) continue;
        if (inAggregationContext) emitError("s.expr.error.lambda-param-in-aggr", v.getName());
      }
      else {
        continue;
      }
      // Stops at the first matching binding, so outer bindings that the nearer one shadows are not
      // checked.
      break;
    }
    // $ passes if any enclosing lambda at any depth is implicit. Otherwise the error is reported
    // at the variable's range.
    if ("$".equals(v.getName())) {
      boolean nonImplicitInterrupt = false;
      for (ExprNode node : nodeStack) {
        if (node instanceof ExprNode.Lambda) {
          ExprNode.Lambda lambda = (ExprNode.Lambda) node;
          if (lambda.isImplicit()) {
            nonImplicitInterrupt = true;
            break;
          }
        }
      }
      if (!nonImplicitInterrupt)
        emitError("s.expr.error.undeclared-implicit-lambda");
    }
    return super.visitVariable(v);
  }

  @Override
  public Void visitLambda(ExprNode.Lambda l) {
    // Implicit lambdas skip the parameter check and their parameter ranges are not looked up.
    if (l.isImplicit()) return super.visitLambda(l);
    List<IntRange> pRanges = myParameterRanges.get(l);
    Set<String> existingVariableNames = new HashSet<>();
    int count = pRanges.size();
    assert count == l.getParameters().size();
    for (int i = 0; i < count; i++) {
      String parameter = l.getParameters().get(i);
      // The second and later uses of a name are flagged at their own range. For example, with
      // parameters (a, b, a), only the third gets the error.
      if (!existingVariableNames.add(parameter))
        validationErrors.put(pRanges.get(i), new I18nText("s.expr.error.same-parameter-names", new Object[] { parameter }));
    }
    return super.visitLambda(l);
  }

  @Override
  public Void visitAggregation(ExprNode.Aggregation c) {
    // The ranges list one entry per modifier, in iteration order, followed by one entry for the
    // query text.
    List<IntRange> pRanges = myParameterRanges.get(c);
    assert pRanges != null;
    assert pRanges.size() == c.getModifiers().size() + 1;
    ExprAggregation aggregation = myAggregationProvider.getAggregation(c.getAggregationName());
    // Unknown aggregation names get no checks here.
    if (aggregation != null) {
      int index = 0;
      for (Map.Entry<String, ExprValue> entry : c.getModifiers().entrySet()) {
        IntRange range = pRanges.get(index++);
        I18nText error = aggregation.validateModifier(entry.getKey(), entry.getValue());
        if (error != null) validationErrors.put(range, error);
      }
      IntRange queryRange = pRanges.get(c.getModifiers().size());
      try {
        aggregation.validateExpression(c.getExpressionString());
      } catch (StructureParseException ex) {
        // The parse position is made absolute by adding the query's start, then clamped to the
        // last character. For example, a range of 10 to 20 with an error index of 15 gives min(25,
        // 19) = 19, so the error covers 19 to 20.
        int pos = Math.min(queryRange.getFrom() + ex.getPosition().index(), queryRange.getTo() - 1);
        validationErrors.put(new IntRange(pos, queryRange.getTo()), ex.asI18nText());
      } catch (StructureException ex) {
        validationErrors.put(queryRange, ex.asI18nText());
      }
    }
    return super.visitAggregation(c);
  }

  /**
   * Reports at the range of the innermost node on the stack, which must have a recorded range.
   */
  private void emitError(String message, Object... parameters) {
    ExprNode node = nodeStack.peek();
    IntRange range = myRanges.get(node);
    assert range != null;
    validationErrors.put(range, new I18nText(message, parameters));
  }
}
