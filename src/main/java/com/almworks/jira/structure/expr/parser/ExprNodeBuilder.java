/*
 * Holds a mutable description of one node while the parsing rules fill it in; build then turns it
 * and its child builders into ExprNode objects, depth first. Each make method calls reset first,
 * so a builder starts clean, and arguments, parameters and modifiers are added after it. Children
 * are other builders held by reference. While building, each node's own range is recorded, along
 * with the ranges of parameters or modifiers for lambdas and aggregations, and the extent of each
 * subtree is grown to cover its children.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.structure.commons.util.IntRange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects one node while the rules parse it; build() turns it into the tree and records the source
 * ranges. Names of variables, parameters, declarations and aggregations are made canonical here,
 * function names by the node.
 */
public class ExprNodeBuilder {
  /**
   * EMPTY and EXTERNAL have no case in build and reach its throwing default; an EXTERNAL builder
   * is read only as an aggregation's nested part.
   */
  private enum Kind { EMPTY, LITERAL, VARIABLE, FUNCTION, LAMBDA, DECLARATION, AGGREGATION, EXTERNAL }

  private Kind myKind = Kind.EMPTY;
  private String myName;
  private IntRange myRange;
  private ExprValue myValue;
  private String myText;
  /** Arguments of a function; value and expression of a declaration. */
  private final List<ExprNodeBuilder> myArguments = new ArrayList<>();
  /** Lambda parameters or aggregation modifiers, with their ranges. */
  private final List<String> myParameters = new ArrayList<>();
  /**
   * Parallel to myParameters for aggregations: index i holds the value of modifier i, which may be
   * null; myParameterRanges is kept in the same order.
   */
  private final List<ExprValue> myModifierValues = new ArrayList<>();
  private final List<IntRange> myParameterRanges = new ArrayList<>();
  /** Lambda body or aggregation expression. */
  private ExprNodeBuilder myNested;
  /** The source span of the built subtree, known after build(). */
  private IntRange myExtent;

  /**
   * myExtent is left as it is, because build sets it afresh before reading it.
   */
  public void reset() {
    myKind = Kind.EMPTY;
    myName = null;
    myRange = null;
    myValue = null;
    myText = null;
    myArguments.clear();
    myParameters.clear();
    myModifierValues.clear();
    myParameterRanges.clear();
    myNested = null;
  }

  /**
   * Makes this builder a copy of source.
   */
  public void set(@NotNull ExprNodeBuilder source) {
    // Copying onto itself would clear the lists before addAll reads them, hence the early return.
    if (source == this) return;
    reset();
    myKind = source.myKind;
    myName = source.myName;
    myRange = source.myRange;
    myValue = source.myValue;
    myText = source.myText;
    // The child builders are shared, not copied, so a later change to a child shows in both
    // copies.
    myArguments.addAll(source.myArguments);
    myParameters.addAll(source.myParameters);
    myModifierValues.addAll(source.myModifierValues);
    myParameterRanges.addAll(source.myParameterRanges);
    myNested = source.myNested;
  }

  public void setRange(@Nullable IntRange range) {
    myRange = range;
  }

  public void makeLiteral(@NotNull ExprValue value, @Nullable IntRange range) {
    reset();
    myKind = Kind.LITERAL;
    myValue = value;
    myRange = range;
  }

  public void makeVariable(@NotNull String name, @Nullable IntRange range) {
    reset();
    myKind = Kind.VARIABLE;
    myName = ExprExecutorUtil.canonicalName(name);
    myRange = range;
  }

  public void makeFunction(@NotNull String name, @Nullable IntRange range) {
    reset();
    myKind = Kind.FUNCTION;
    myName = name;
    myRange = range;
  }

  /**
   * The current node becomes the first argument of a call of the named function.
   */
  public void lift(@NotNull String functionName, @Nullable IntRange range) {
    // The current state moves to a new builder before makeFunction resets this one; a node x
    // lifted into f leaves this builder as f(x), and later addArgument calls append after x.
    ExprNodeBuilder first = new ExprNodeBuilder();
    first.set(this);
    makeFunction(functionName, range);
    addArgument(first);
  }

  public void addArgument(@NotNull ExprNodeBuilder argument) {
    myArguments.add(argument);
  }

  /**
   * Inserts at the given position, such as 0 to put an argument before those already added.
   */
  public void addArgument(int index, @NotNull ExprNodeBuilder argument) {
    myArguments.add(index, argument);
  }

  public void makeLambda() {
    reset();
    myKind = Kind.LAMBDA;
  }

  public void addParameter(@NotNull String name, @NotNull IntRange range) {
    // Name and range lists grow together, index for index; build stores the range list under the
    // lambda node.
    myParameters.add(ExprExecutorUtil.canonicalName(name));
    myParameterRanges.add(range);
  }

  public void setNested(@NotNull ExprNodeBuilder nested) {
    myNested = nested;
  }

  public void makeDeclaration(@NotNull String name, @Nullable IntRange nameRange, @NotNull ExprNodeBuilder value,
    @NotNull ExprNodeBuilder expression)
  {
    reset();
    myKind = Kind.DECLARATION;
    myName = ExprExecutorUtil.canonicalName(name);
    myRange = nameRange;
    // Value first and expression second, because build reads them back at positions 0 and 1.
    myArguments.add(value);
    myArguments.add(expression);
  }

  public void makeAggregation(@NotNull String name, @Nullable IntRange range) {
    reset();
    myKind = Kind.AGGREGATION;
    myName = ExprExecutorUtil.canonicalName(name);
    myRange = range;
  }

  public void addModifier(@NotNull String name, @NotNull IntRange range, @Nullable ExprValue value) {
    // Uses the same lists as lambda parameters, since a builder is a lambda or an aggregation but
    // not both.
    myParameters.add(ExprExecutorUtil.canonicalName(name));
    myModifierValues.add(value);
    myParameterRanges.add(range);
  }

  /**
   * Text of another language, such as the JQL of jql{...}, kept as it was written.
   */
  public void makeExternalExpression(@NotNull String text, @NotNull IntRange range) {
    reset();
    myKind = Kind.EXTERNAL;
    myText = text;
    myRange = range;
  }

  /**
   * Builds the node and puts the ranges of the built nodes into the maps.
   */
  @NotNull
  public ExprNode build(@NotNull Map<ExprNode, IntRange> ranges, @NotNull Map<ExprNode, List<IntRange>> parameterRanges) {
    // A missing or ZERO range adds nothing to the extent, though children may still widen it
    // below.
    myExtent = myRange == null || myRange.equals(IntRange.ZERO) ? null : myRange;
    ExprNode node;
    switch (myKind) {
      case LITERAL:
        node = new ExprNode.Literal(myValue);
        break;
      case VARIABLE:
        node = new ExprNode.Variable(myName);
        break;
      case FUNCTION:
        node = new ExprNode.Function(myName, buildAll(myArguments, ranges, parameterRanges), false);
        break;
      case LAMBDA:
        node = new ExprNode.Lambda(myParameters, buildNested(ranges, parameterRanges), false);
        // A copy, so later changes to this builder leave the stored list alone.
        parameterRanges.put(node, new ArrayList<>(myParameterRanges));
        break;
      case DECLARATION:
        List<ExprNode> parts = buildAll(myArguments, ranges, parameterRanges);
        node = new ExprNode.VariableDeclaration(myName, parts.get(0), parts.get(1));
        break;
      case AGGREGATION:
        // LinkedHashMap keeps modifiers in source order; a repeated name keeps its first position
        // and takes the later value.
        Map<String, ExprValue> modifiers = new LinkedHashMap<>();
        for (int i = 0; i < myParameters.size(); i++) {
          modifiers.put(myParameters.get(i), myModifierValues.get(i));
        }
        // An external nested part is not built into a node; its raw text becomes the aggregation's
        // formula text.
        boolean external = myNested.myKind == Kind.EXTERNAL;
        ExprNode expression = external ? null : buildNested(ranges, parameterRanges);
        node = new ExprNode.Aggregation(myName, modifiers, expression, external ? myNested.myText : String.valueOf(expression));
        List<IntRange> aggregationRanges = new ArrayList<>(myParameterRanges);
        // The last entry is the range of the aggregated part: the external text's own range, the
        // built subtree's extent, or ZERO when that has none; with two modifiers the list holds
        // three ranges.
        aggregationRanges.add(external ? myNested.myRange : myNested.myExtent == null ? IntRange.ZERO : myNested.myExtent);
        parameterRanges.put(node, aggregationRanges);
        break;
      default:
        throw new IllegalStateException("cannot build " + myKind);
    }
    // A node with no range gets no entry, but its extent still counts for the parent.
    if (myRange != null) ranges.put(node, myRange);
    return node;
  }

  private ExprNode buildNested(Map<ExprNode, IntRange> ranges, Map<ExprNode, List<IntRange>> parameterRanges) {
    ExprNode node = myNested.build(ranges, parameterRanges);
    // The parent's extent widens to cover the nested subtree.
    addToExtent(myNested.myExtent);
    return node;
  }

  private List<ExprNode> buildAll(List<ExprNodeBuilder> builders, Map<ExprNode, IntRange> ranges,
    Map<ExprNode, List<IntRange>> parameterRanges)
  {
    List<ExprNode> nodes = new ArrayList<>(builders.size());
    for (ExprNodeBuilder builder : builders) {
      nodes.add(builder.build(ranges, parameterRanges));
      // Each child's extent is merged in after it has been built, so the parent covers all of its
      // arguments.
      addToExtent(builder.myExtent);
    }
    return nodes;
  }

  private void addToExtent(IntRange range) {
    if (range == null) return;
    // The union of two spans: from 5 to 9 and from 2 to 6 give from 2 to 9.
    myExtent = myExtent == null ? range
      : new IntRange(Math.min(myExtent.getFrom(), range.getFrom()), Math.max(myExtent.getTo(), range.getTo()));
  }
}
