/*
 * Lazily builds a value from the enabled module descriptors of one descriptor class, then caches
 * it until clear or onDescriptorChange drops it. Descriptors are sorted first when their class is
 * orderable. An empty or null descriptor list gives emptyValue, so createCollection only ever
 * receives a non-empty list. ModuleList returns an unmodifiable list of modules and drops null
 * elements. ModuleMap returns an unmodifiable map keyed by complete key, in descriptor order.
 * FactoryBased hands the list to a supplied function.
 */
package com.almworks.jira.structure.lifecycle;

import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.plugin.OrderableModuleDescriptor;
import com.atlassian.jira.plugin.util.ModuleDescriptorComparator;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class ExtensionTracker<D extends ModuleDescriptor<?>, R> {
  private static final Logger logger = LoggerFactory.getLogger(ExtensionTracker.class);

  /**
   * Subclasses supply createElement. A null result leaves that descriptor out, so the list can be
   * shorter than the descriptor list.
   */
  abstract static class ListBased<D extends ModuleDescriptor<?>, E> extends ExtensionTracker<D, List<E>> {
    public ListBased(Class<D> descriptorClass) {
      super(descriptorClass);
    }

    @NotNull
    @Override
    protected final List<E> emptyValue() {
      return Collections.emptyList();
    }

    @NotNull
    @Override
    protected final List<E> createCollection(@NotNull List<D> descriptors) {
      List<E> result = new ArrayList<>(descriptors.size());
      for (D descriptor : descriptors) {
        E element = createElement(descriptor);
        if (element != null) {
          result.add(element);
        }
      }
      return Collections.unmodifiableList(result);
    }

    protected abstract E createElement(D descriptor);
  }

  static class ModuleList<D extends ModuleDescriptor<?>, E> extends ListBased<D, E> {
    private final Class<E> myElementClass;

    public ModuleList(Class<D> descriptorClass, Class<E> elementClass) {
      super(descriptorClass);
      myElementClass = elementClass;
    }

    protected E createElement(D descriptor) {
      return Util.getModuleSafe(myElementClass, descriptor);
    }
  }

  static class ModuleMap<D extends ModuleDescriptor<?>, E> extends ExtensionTracker<D, Map<String, E>> {
    private final Class<E> myElementClass;

    public ModuleMap(Class<D> descriptorClass, Class<E> elementClass) {
      super(descriptorClass);
      myElementClass = elementClass;
    }

    @NotNull
    @Override
    protected final Map<String, E> emptyValue() {
      return Collections.emptyMap();
    }

    @NotNull
    @Override
    protected final Map<String, E> createCollection(@NotNull List<D> descriptors) {
      // LinkedHashMap keeps the descriptor order, which is the sorted order when the descriptors
      // are orderable.
      Map<String, E> result = new LinkedHashMap<>(descriptors.size());
      for (D descriptor : descriptors) {
        E element = createElement(descriptor);
        if (element != null) {
          String mapKey = getMapKey(descriptor);
          // When two modules share a key, the later one replaces the earlier one and a warning
          // names both. For example, if descriptors A and B both map to key "k", only B remains.
          final E expunged = result.put(mapKey, element);
          if (expunged != null)
            logger.warn("conflict: modules " + element + " and " + expunged + " are using same key: " + mapKey);
        }
      }
      return Collections.unmodifiableMap(result);
    }

    /**
     * Defaults to the complete module key and can be overridden to key the map differently.
     */
    protected String getMapKey(D descriptor) {
      return descriptor.getCompleteKey();
    }

    protected E createElement(D descriptor) {
      return Util.getModuleSafe(myElementClass, descriptor);
    }
  }

  /**
   * The factory is called only for a non-empty descriptor list. An empty list returns the supplied
   * emptyValue without calling the factory.
   */
  static class FactoryBased<D extends ModuleDescriptor<?>, R> extends ExtensionTracker<D, R> {
    private final Function<List<D>, R> myFactory;
    private final R myEmptyValue;

    public FactoryBased(Class<D> descriptorClass, @NotNull Function<List<D>, R> factory, @NotNull R emptyValue) {
      super(descriptorClass);
      myFactory = factory;
      myEmptyValue = emptyValue;
    }

    @NotNull
    @Override
    protected R createCollection(@NotNull List<D> descriptors) {
      return myFactory.apply(descriptors);
    }

    @NotNull
    @Override
    protected R emptyValue() {
      return myEmptyValue;
    }
  }

  private final Class<D> myDescriptorClass;
  /**
   * A null value means the value has not been built, or was cleared.
   */
  private final AtomicReference<R> myRef = new AtomicReference<>();

  protected ExtensionTracker(Class<D> descriptorClass) {
    myDescriptorClass = descriptorClass;
  }

  @NotNull
  protected abstract R createCollection(@NotNull List<D> descriptors);

  @NotNull
  protected abstract R emptyValue();

  public final Class<D> getDescriptorClass() {
    return myDescriptorClass;
  }

  public final void clear() {
    myRef.set(null);
  }

  @NotNull
  public final R getExtensions(@NotNull PluginAccessor pluginAccessor) {
    // The check and the later set are not atomic, so two threads may both build the value;
    // whichever sets it last is kept.
    R value = myRef.get();
    if (value == null) {
      List<D> descriptors = pluginAccessor.getEnabledModuleDescriptorsByClass(myDescriptorClass);
      // Sorting happens only when the descriptor class is a subtype of OrderableModuleDescriptor.
      if (OrderableModuleDescriptor.class.isAssignableFrom(myDescriptorClass)) {
        // sort descriptors if they are orderable
        // we need array copy to make sure that descriptors is mutable
        descriptors = new ArrayList<>(descriptors);
        descriptors.sort(ModuleDescriptorComparator.COMPARATOR);
      }
      value = descriptors == null || descriptors.isEmpty() ? emptyValue() : createCollection(descriptors);
      myRef.set(value);
    }
    return value;
  }

  /**
   * Any descriptor change drops the cached value, and the next getExtensions call rebuilds it from
   * the plugin accessor.
   */
  public void onDescriptorChange(D descriptor) {
    clear();
  }
}
