/*
 * Joins values into one string. reduce() joins a whole stream, and apply() joins a single target
 * value. Both hand the values to a JoiningVisitor, which appends text to a shared StringBuilder.
 * The visitor wraps arrays in the "before" and "after" strings and puts the separator between
 * their elements. It appends nothing for structs, lambdas and errors, and it appends "?" for
 * undefined. If no number, string or entity was appended, the result is undefined rather than the
 * built text.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.EntityExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.ExprValueVisitor;
import com.almworks.jira.structure.expr.value.LambdaExprValue;
import com.almworks.jira.structure.expr.value.NumberExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.expr.value.StringExprValue;
import com.almworks.jira.structure.expr.value.StructExprValue;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JoinFunction implements ExprChainableFunction {
  @Override
  public ExprValue reduce(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    // The up to three arguments are separator, before and after, read by the visitor at indexes 0
    // to 2.
    arguments.require(0, 3);
    JoiningVisitor visitor = new JoiningVisitor(arguments);
    
    // The stream as a whole is wrapped like an array, so with the defaults a stream of 1 and 2
    // gives "(1, 2)".
    visitor.getBuilder().append(visitor.getBeforeChildren());
    boolean notFirst = false;
    // Adapting the stream to an Iterable lets a for-each loop walk it; the stream is consumed here
    // and cannot be reused.
    for(ExprValue value : (Iterable<ExprValue>) stream::iterator) {
      if(notFirst) {
        visitor.getBuilder().append(visitor.getSeparator());
      }
      // Nested arrays recurse through visitArray with the same separator and brackets.
      value.accept(visitor);
      notFirst = true;
    }
    visitor.getBuilder().append(visitor.getAfterChildren());
      
    // If the stream held only skipped or undefined values, this returns undefined even though the
    // builder holds text such as "()".
    return visitor.getReducedValue();
  }
  
  @Nullable
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    // argument layout: target, [ separator, beforeChildren, afterChildren ]
    arguments.require(1, 4);
    arguments.requireValue(0);
    ExprValue value = arguments.get(0);
    // Dropping the target puts separator, before and after at indexes 0 to 2, the same layout
    // reduce() uses.
    JoiningVisitor visitor = new JoiningVisitor(arguments.shift(1));
    // An array target is wrapped too, so [1, [2, 3]] gives "(1, (2, 3))"; a plain string target
    // comes back as the same text.
    value.accept(visitor);
    return visitor.getReducedValue();
  }
  
  private static class JoiningVisitor implements ExprValueVisitor<Void> {
    private final StringBuilder myBuilder;
    private final String mySeparator;
    private final String myBeforeChildren;
    private final String myAfterChildren;
    private final ExprFunctionSupport myArgumentsInternal;
    /**
     * Only number, string and entity visits set this; array brackets and "?" do not count as
     * values.
     */
    private boolean myHasValues;
  
    private JoiningVisitor(ExprFunctionArguments arguments) {
      // Defaults are ", ", "(" and ")". The cast requires the arguments object to also be an
      // ExprFunctionSupport, otherwise a ClassCastException is thrown.
      this(new StringBuilder(), arguments.getStringRepresentationWithDefault(0, ", "), arguments.getStringRepresentationWithDefault(1, "("),
        arguments.getStringRepresentationWithDefault(2, ")"), (ExprFunctionSupport) arguments);
    }
  
    private JoiningVisitor(StringBuilder builder, String separator, String beforeChildren, String afterChildren,
      ExprFunctionSupport argumentsInternal)
    {
      myBuilder = builder;
      mySeparator = separator;
      myBeforeChildren = beforeChildren;
      myAfterChildren = afterChildren;
      myArgumentsInternal = argumentsInternal;
    }
  
    @Override
    public Void visitNumber(NumberExprValue numberExprValue) {
      myHasValues = true;
      myBuilder.append(numberExprValue.toStringValue());
      return null;
    }
  
    @Override
    public Void visitString(StringExprValue stringExprValue) {
      myHasValues = true;
      myBuilder.append(stringExprValue.getString());
      return null;
    }
  
    @Override
    public Void visitArray(ArrayExprValue arrayExprValue) {
      myBuilder.append(myBeforeChildren);
      boolean notFirst = false;
      for(ExprValue value : arrayExprValue.toArrayValue()) {
        if(notFirst) {
          myBuilder.append(mySeparator);
        }
        // The separator is written even before elements that append nothing, so [1, struct, 2]
        // joins to "(1, , 2)".
        value.accept(this);
        notFirst = true;
      }
      myBuilder.append(myAfterChildren);
      return null;
    }
  
    @Override
    public Void visitStruct(StructExprValue structExprValue) {
      // skip
      return null;
    }
  
    @Override
    public Void visitLambda(LambdaExprValue lambdaExprValue) {
      // skip
      return null;
    }
  
    @Override
    public Void visitEntity(EntityExprValue entityExprValue) {
      myHasValues = true; // entities are joined using their string representation
      myBuilder.append(myArgumentsInternal.getStringRepresentationInternal(entityExprValue));
      return null;
    }
  
    @Override
    public Void visitError(SpecialExprValue specialExprValue) {
      // skip
      return null;
    }
  
    @Override
    public Void visitUndefined() {
      // Writes "?" without marking a value, so joining only undefined values still yields
      // undefined.
      myBuilder.append("?");
      return null;
    }
  
    public StringBuilder getBuilder() {
      return myBuilder;
    }
  
    public String getSeparator() {
      return mySeparator;
    }
  
    public String getBeforeChildren() {
      return myBeforeChildren;
    }
  
    public String getAfterChildren() {
      return myAfterChildren;
    }
  
    public boolean hasValues() {
      return myHasValues;
    }
  
    public ExprValue getReducedValue() {
      // Returns the built text as a value only when something real was appended.
      return myHasValues ? ExprValue.of(myBuilder.toString()) : SpecialExprValue.UNDEFINED;
    }
  }
}
