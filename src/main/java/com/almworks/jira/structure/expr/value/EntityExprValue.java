/*
 * An item value, identified only by its item identity, which decides equality, the hash and the
 * printed form.
 */
package com.almworks.jira.structure.expr.value;

import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;

/**
 * An item, such as an issue or a user; its fields are read through the expression context.
 */
public final class EntityExprValue extends ExprValue {
  @NotNull
  private final ItemIdentity myItemIdentity;

  public EntityExprValue(@NotNull ItemIdentity itemIdentity) {
    myItemIdentity = itemIdentity;
  }

  @NotNull
  public ItemIdentity getItemIdentity() {
    return myItemIdentity;
  }

  @Override
  public <T> T accept(@NotNull ExprValueVisitor<T> visitor) {
    return visitor.visitEntity(this);
  }

  @Override
  public boolean isTruthy() {
    // Every item is true, whatever it refers to.
    return true;
  }

  @Override
  public boolean equals(Object o) {
    // Two entity values are equal when their identities are equal, even if they are different
    // instances.
    return o instanceof EntityExprValue && myItemIdentity.equals(((EntityExprValue) o).myItemIdentity);
  }

  @Override
  public int hashCode() {
    return myItemIdentity.hashCode();
  }

  @Override
  public String toString() {
    return String.valueOf(myItemIdentity);
  }
}
