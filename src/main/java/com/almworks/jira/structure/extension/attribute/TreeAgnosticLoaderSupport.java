/*
 * Builds derived loaders that gather one attribute's values across tree relatives and hand them to
 * a caller-supplied TreeAgnosticCollector. The four descendant ids get an aggregate loader that
 * merges each row's own value with its children's results. "ancestors" gets a loader that walks a
 * value-path dependency from the row up through its parents. It then reverses the values into
 * top-first order and trims them to a level range. A collector may throw ReducingException, and
 * both loaders turn it into an error value carrying the exception's data.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractDerivedAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.reduce.SingleDependencyReducingAggregateLoader;
import com.almworks.jira.structure.api.util.SpecParams;
import com.google.common.collect.Lists;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeAgnosticLoaderSupport {

  /**
   * These are the older lowercase parameter names. They are read only when the matching FROM_LEVEL
   * or TO_LEVEL value is absent or not an Integer.
   */
  @Deprecated
  public static final String FROM_DEPTH = "fromdepth";
  public static final String FROM_LEVEL = "fromLevel";

  @Deprecated
  public static final String TO_DEPTH = "todepth";
  public static final String TO_LEVEL = "toLevel";

  @NotNull
  public static <T> AttributeLoader<T> createTreeAgnosticAttributeLoader(AttributeSpec<T> formulaSpec, AttributeSpec<T> tree, String attrId, TreeAgnosticCollector<T> collector) {
    switch (attrId) {
      case "children":
      case "leaves":
      case "subtree":
      case "strict":
        return new TreeDescendantsAttributeLoader<>(formulaSpec, tree, collector);
      case "ancestors":
        SpecParams params = formulaSpec.getParams();
        // Defaults are fromLevel 1 (the top of the path) and toLevel 0 (the row itself); see pos
        // below. The new parameter name wins over the deprecated one.
        int fromDepth = expectEither(params.get(FROM_LEVEL), params.get(FROM_DEPTH), Integer.class, 1);
        int toDepth = expectEither(params.get(TO_LEVEL), params.get(TO_DEPTH), Integer.class, 0);
        return new AncestorsAttributeLoader<>(formulaSpec, tree, collector,fromDepth, toDepth);
      // "preceding" and any unknown id are rejected with IllegalArgumentException.
      case "preceding":
      default:
        throw new IllegalArgumentException("unsupported tree type '" + attrId + "'");
    }
  }

  /**
   * Returns the first parameter that is an instance of the given type. A value of another type,
   * such as the string "2", is skipped rather than converted, and the default applies only when
   * neither parameter matches.
   */
  @NotNull
  private static <T> T expectEither(@Nullable Object param1, @Nullable Object param2, @NotNull Class<T> type, @NotNull T defaultValue) {
    if (param1 != null && type.isAssignableFrom(param1.getClass()))
      return (T)param1;
    if (param2 != null && type.isAssignableFrom(param2.getClass()))
      return (T)param2;
    return defaultValue;
  }

  private static class AncestorsAttributeLoader<T> extends AbstractDerivedAttributeLoader<T> {
    private final AttributeSpec<Object> myValuePathSpec;
    private final TreeAgnosticCollector<T> myCollector;
    private final int myFromDepth;
    private final int myToDepth;

    /**
     * fromDepth 0 asks for the path to include the super-root. The range is then rebased onto that
     * longer list: from becomes 1 (the super-root at index 0), and a positive to shifts up by one.
     * For example, levels 0..2 become 1..3. A non-positive toDepth counts back from the row and
     * needs no shift.
     */
    AncestorsAttributeLoader(AttributeSpec<T> spec, AttributeSpec<T> attribute, TreeAgnosticCollector<T> collector, int fromDepth, int toDepth) {
      super(spec);
      myCollector = collector;
      if (fromDepth != 0) {
        myValuePathSpec = ValuePathProvider.createSpec(attribute, Collections.emptyMap());
        myFromDepth = fromDepth;
        myToDepth = toDepth;
      } else {
        myValuePathSpec = ValuePathProvider.createSpec(attribute, Collections.singletonMap("withSuperRoot", Boolean.TRUE));
        myFromDepth = 1;
        myToDepth = toDepth <=0 ? toDepth : toDepth + 1;
      }
    }

    @Override
    @Nullable
    public Set<AttributeSpec<?>> getAttributeDependencies() {
      return Collections.singleton(myValuePathSpec);
    }

    @Override
    public AttributeValue<T> loadValue(@NotNull DerivedAttributeContext context) {
      AttributeValue<Object> valuePath = context.getDependencyAttributeValue(myValuePathSpec);
      List<T> values = new ArrayList<>(16);
      // Values arrive child first. The first error met on the path is returned at once, before any
      // trimming.
      AttributeValue<Object> error = getValuePathBackwardsList(valuePath, values);
      if (error != null)
        return error.cast(mySpec);
      // Lists.reverse gives a top-first view, so index 0 is the topmost value on the path.
      values = Lists.reverse(values);

      if (values.isEmpty())
        return AttributeValue.undefined();

      // Null means the requested level range selects nothing, which is reported as undefined.
      values = trimListAccordingToParameters(values);
      if (values == null)
        return AttributeValue.undefined();

      try {
        // false tells the collector that these are ancestor values, not a row's own value followed
        // by descendants.
        return AttributeValue.ofNullable(myCollector.merge(values, false));
      } catch (ReducingException e) {
        return AttributeValue.error().withData(e.data);
      }
    }

    /**
     * Follows parentAV links stored in each value's PathLoaderData until a value has none. On
     * error it returns that value, with the path data replaced by the wrapped ownLoaderData when
     * present. It returns null when no error is found.
     */
    private AttributeValue<Object> getValuePathBackwardsList(AttributeValue<Object> valuePath, List<T> res) {
      AttributeValue<Object> cur = valuePath;
      while (cur != null) {
        if (cur.isError()) {
          ValuePathProvider.PathLoaderData pathLoaderData = cur.getLoaderData(ValuePathProvider.PathLoaderData.class);
          return pathLoaderData != null ? cur.withData(pathLoaderData.ownLoaderData) : cur;
        }
        // This is an unchecked cast. Path values are taken to already be of type T.
        res.add((T) cur.getValue());
        cur = getValuePathParentValue(cur);
      }
      return null;
    }

    @Nullable
    private <V> AttributeValue<V> getValuePathParentValue(@NotNull AttributeValue<V> childValue) {
      ValuePathProvider.PathLoaderData pathData = childValue.getLoaderData(ValuePathProvider.PathLoaderData.class);
      return pathData != null ? (AttributeValue<V>)pathData.parentAV : null;
    }

    /**
     * Example with 4 values (last = 3): fromLevel 2 and toLevel -1 give from 1 and to 2, so
     * subList(1, 3). A range with to before from, past the end, or below zero is rejected. A
     * negative from, such as fromLevel -10, is clamped to 0.
     */
    private List<T> trimListAccordingToParameters(List<T> values) {
      if (values == null)
        return null;
      int last = values.size() - 1;
      int from = pos(myFromDepth, last);
      int to = pos(myToDepth, last);
      if (to < from || to > last || to < 0)
        return null;
      if (from < 0)
        from = 0;
      return values.subList(from, to + 1);
    }

    /**
     * Positive depths are 1-based from the top of the path. Zero and negative depths count back
     * from the row: 0 is the row, and -1 is its parent.
     */
    private int pos(int depth, int last) {
      return depth <= 0 ? last + depth : depth - 1;
    }
  }

  /**
   * reduce combines children results with descendants=false. convert and both merge variants put
   * the row's own value first through DelegatingList and pass true.
   */
  private static class TreeDescendantsAttributeLoader<T> extends SingleDependencyReducingAggregateLoader<T> {
    private final TreeAgnosticCollector<T> myCollector;

    protected TreeDescendantsAttributeLoader(AttributeSpec<T> spec, @NotNull AttributeSpec<T> attribute, TreeAgnosticCollector<T> collector) {
      super(spec, attribute);
      myCollector = collector;
    }

    /**
     * A ReducingException thrown by any collector call inside the aggregate computation is caught
     * here and becomes an error carrying its data.
     */
    @Override
    public AttributeValue<T> loadValue(List<AttributeValue<T>> childValues, AggregateAttributeContext context) {
      try {
        return super.loadValue(childValues, context);
      } catch (ReducingException e) {
        return AttributeValue.error().withData(e.data);
      }
    }

    @Override
    @Nullable
    public T reduce(@NotNull List<T> children) {
      return myCollector.merge(children, false);
    }

    @Override
    @Nullable
    public T convert(@NotNull Supplier<T> own) {
      // This is a one-element list holding only the row's own value.
      return myCollector.merge(new DelegatingList<>(own, Collections.emptyList()), true);
    }

    @Override
    @Nullable
    public T merge(@NotNull Supplier<T> own, @NotNull Supplier<T> children) {
      // This is a two-element list: the own value, then the already aggregated children value.
      return myCollector.merge(new DelegatingList<>(own, Collections.singletonList(children.get())), true);
    }

    @Override
    @Nullable
    public T merge(Supplier<T> own, List<T> children) {
      return myCollector.merge(new DelegatingList<>(own, children), true);
    }
  }

  /**
   * Wraps a first-value supplier and a list of the remaining values as one list. The supplier is
   * called only when index 0 is read, and again on every such read. The remaining values list is
   * kept as given, not copied.
   */
  private static class DelegatingList<T> extends AbstractList<T> {
    @NotNull
    private final Supplier<T> myFirstSupplier;
    private final List<T> myOthersList;

    private DelegatingList(@NotNull Supplier<T> firstSupplier, List<T> othersList) {
      myFirstSupplier = firstSupplier;
      myOthersList = othersList;
    }

    @Override
    public T get(int index) {
      if (index == 0) {
        return myFirstSupplier.get();
      }
      return myOthersList.get(index - 1);
    }

    @Override
    public int size() {
      return 1 + myOthersList.size();
    }
  }

  /**
   * Carries arbitrary data that the loaders attach to the resulting error value.
   */
  public static class ReducingException extends RuntimeException {
    private final Object data;

    public ReducingException(Object data) {
      this.data = data;
    }
  }

  @FunctionalInterface
  interface TreeAgnosticCollector<T> {
    @Nullable
    T merge(@NotNull List<T> values, boolean descendants);
  }
}
