package com.almworks.jira.structure.query.model;

import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The rows that are in the binary relation to some row of the unary one: "child of [type = Epic]"
 * is the composition of the epics with the child relation.
 */
public final class Composition extends UnaryRelation {
  private final UnaryRelation myUnary;
  private final BinaryRelation myBinary;

  public Composition(@NotNull UnaryRelation unary, @NotNull BinaryRelation binary) {
    myUnary = unary;
    myBinary = binary;
  }

  @NotNull
  public UnaryRelation getUnary() {
    return myUnary;
  }

  @NotNull
  public BinaryRelation getBinary() {
    return myBinary;
  }

  @NotNull
  @Override
  List<UnaryRelation> getChildren() {
    return Collections.singletonList(myUnary);
  }

  @NotNull
  @Override
  BitSet eval(@NotNull QueryContextImpl context) {
    return myBinary.image(myUnary.eval(context), context, false);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Composition && myUnary.equals(((Composition) o).myUnary) && myBinary.equals(((Composition) o).myBinary);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myUnary, myBinary);
  }

  @Override
  public String toString() {
    return myBinary + "(" + myUnary + ")";
  }
}
