/*
 * Produces the "seq" text attribute, outline numbers such as "1.2.3", by propagating from each
 * parent to its children. For each parent, loadChildren numbers the children in order, skipping
 * rows that take no number, and returns a function that builds each child's value as the parent's
 * value, a ".", then the child's own number. Under a parent whose value is undefined the prefix is
 * empty, so those children are numbered "1", "2" and so on.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractPropagateLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.List;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SequenceProvider extends SimpleAttributeProvider {
  public static final String SEQ = "seq";
  public static final AttributeSpec<String> SEQUENCE_SPEC = new AttributeSpec<>(SEQ, ValueFormat.TEXT);
  private static final String SEPARATOR = ".";

  public SequenceProvider() {
    registerLoader(new SequenceLoader());
  }

  private static class SequenceLoader extends AbstractPropagateLoader<String> {
    public SequenceLoader() {
      super(SEQUENCE_SPEC);
    }

    @Override
    @Nullable
    public BiFunction<StructureRow, PropagateAttributeContext, AttributeValue<String>> loadChildren(@NotNull AttributeValue<String> parentValue, @NotNull PropagateAttributeContext.Parent context) {
      // The builder is shared by every call of the returned function; it holds the parent prefix
      // up to length l and is cut back to l before each number is appended.
      StringBuilder s = new StringBuilder();
      if (parentValue.isDefined()) {
        s.append(parentValue.getValue()).append(SEPARATOR);
      }
      int l = s.length();
      List<StructureRow> children = context.getChildren();

      // Numbers are worked out in advance: for children [A, an automation row, B] under parent "3"
      // the array is [1, 0, 2], giving "3.1", undefined and "3.2".
      int[] numbers = new int[children.size()];
      int n = 0;
      for (int i = 0; i < children.size(); i++) {
        int sequenceNumber = isNumbered(children.get(i)) ? ++n : 0;
        numbers[i] = sequenceNumber;
      }

      return (row, ctx) -> {
        // ctx.getIndex() must match the child's position in getChildren(), because it indexes the
        // array filled in that order.
        int number = numbers[ctx.getIndex()];
        if (number > 0) {
          s.setLength(l);
          s.append(number);
          return AttributeValue.of(s.toString());
        } else {
          return AttributeValue.undefined();
        }
      };
    }

    /**
     * A row gets a number unless its semantics is 1 or its item is an automation or a loop marker;
     * skipped rows do not use up a number.
     */
    private boolean isNumbered(StructureRow row) {
      if (row.getSemantics() == 1L) {
        return false;
      }
      ItemIdentity itemId = row.getItemId();
      return !CoreIdentities.isAutomation(itemId) && !CoreIdentities.isLoopMarker(itemId);
    }
  }

}
