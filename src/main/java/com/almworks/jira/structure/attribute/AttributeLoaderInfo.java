/*
 * Wraps an attribute loader together with facts gathered from its dependency graph: direct
 * dependency infos, forest dependencies, context dependencies, caching strategy, cacheability and
 * sensitivity. The nested Builder starts from the loader's own declarations and merges in each
 * finished dependency info through addDependency. Because of this, dependencies must be built
 * before the infos that use them. Builder.build() settles sensitivity, which may add the USER
 * context dependency, and then freezes the sets into unmodifiable copies. The constructor uses
 * those copies to decide whether prevalidation is disabled and whether item access is allowed, and
 * getDiagnostics prints the dependency tree.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.composition.CompositeAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.composition.LoaderType;
import com.almworks.jira.structure.api.util.ConsiderateLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeLoaderInfo<T> {
  private static final Logger logger = LoggerFactory.getLogger(AttributeLoaderInfo.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);
  public static final String DIAGNOSTICS_HIERARCHY_PREFIX = "    ";

  /**
   * Locale and timezone count as trackable only when the loader declares nothing beyond them and
   * the aggregated set lacks USER; see hasUntrackableContextDependencies.
   */
  private static final Set<AttributeContextDependency> TRACKABLE_USER_DEPENDENCY =
      EnumSet.of(AttributeContextDependency.USER_LOCALE, AttributeContextDependency.USER_TIMEZONE);

  @NotNull
  private final AttributeLoader<T> myLoader;
  @NotNull
  private final Set<AttributeContextDependency> myLoaderContextDependencies;
  @NotNull
  private final List<AttributeLoaderInfo<?>> myDependencies;
  @NotNull
  private final Set<ForestDependency> myForestDependencies;
  @NotNull
  private final Set<AttributeContextDependency> myContextDependencies;
  @Nullable
  private final AttributeCachingStrategy myCachingStrategy;
  private final boolean myLoaderCacheable;
  private final boolean mySensitive;
  private final boolean myPrevalidationDisabled;
  private final boolean myItemAccessAllowed;

  private AttributeLoaderInfo(@NotNull AttributeLoader<T> loader,
      @Nullable Set<AttributeContextDependency> loaderContextDependencies,
      @NotNull List<AttributeLoaderInfo<?>> dependencies,
      @Nullable Set<ForestDependency> forestDependencies,
      @Nullable Set<AttributeContextDependency> contextDependencies,
      @Nullable AttributeCachingStrategy cachingStrategy,
      boolean loaderCacheable, boolean sensitive, boolean valueDependsOnRowVisibility)
  {
    myLoader = loader;
    myLoaderContextDependencies = unmodifiableCopyOf(loaderContextDependencies, AttributeContextDependency.class);
    myDependencies = Collections.unmodifiableList(new ArrayList<>(dependencies));
    myForestDependencies = unmodifiableCopyOf(forestDependencies, ForestDependency.class);
    myContextDependencies = unmodifiableCopyOf(contextDependencies, AttributeContextDependency.class);
    myCachingStrategy = cachingStrategy;
    myLoaderCacheable = loaderCacheable;
    mySensitive = sensitive;
    // Only derived or multi-row loaders can be prevalidated at all.
    boolean prevalidationPossible = myLoader instanceof DerivedAttributeLoader || AttributeImplUtil.isMultiRowLoader(myLoader);
    // Any of these makes a value depend on something outside the rows: a non-null global trail,
    // row visibility (set by the Builder for transitively sensitive loaders), or untrackable
    // context dependencies.
    boolean loaderHasExternalDependencies = myLoader.getGlobalTrail() != null || valueDependsOnRowVisibility ||
        hasUntrackableContextDependencies(myLoader.getContextDependencies(), myContextDependencies);
    myPrevalidationDisabled = !prevalidationPossible || loaderHasExternalDependencies;
    myItemAccessAllowed = myLoader instanceof ItemAttributeLoader || myLoader instanceof SingleRowAttributeLoader;
  }

  /**
   * Example: the loader declares {USER_LOCALE} and the aggregated set is {USER_LOCALE}, so this
   * gives false. If the aggregated set holds USER, for instance added because the attribute is
   * sensitive, it gives true. An empty or null loader set gives false.
   */
  private static boolean hasUntrackableContextDependencies(Set<AttributeContextDependency> loaderDependencies,
                                                          Set<AttributeContextDependency> allDependencies) {
    if(CollectionUtils.isEmpty(loaderDependencies)) return false;
    if(TRACKABLE_USER_DEPENDENCY.containsAll(loaderDependencies) && !allDependencies.contains(AttributeContextDependency.USER)) return false;
    return true;
  }

  @NotNull
  private static <E extends Enum<E>> Set<E> unmodifiableCopyOf(@Nullable Set<E> src, @NotNull Class<E> enumClass) {
    // Null becomes an empty set; copying into a fresh EnumSet means later changes to the Builder's
    // mutable sets do not reach the built info.
    if(src == null) return Collections.emptySet();
    EnumSet<E> copy = EnumSet.noneOf(enumClass);
    copy.addAll(src);
    return Collections.unmodifiableSet(copy);
  }

  @NotNull
  public List<AttributeLoaderInfo<?>> getDependencies() {
    return myDependencies;
  }

  @NotNull
  public Set<ForestDependency> getForestDependencies() {
    return myForestDependencies;
  }

  /**
   * Values with no forest dependency do not depend on the forest, so they can be kept per item.
   */
  public boolean isStoredInItemCache() {
    return myForestDependencies.isEmpty();
  }

  @Nullable
  public AttributeCachingStrategy getCachingStrategy() {
    return myCachingStrategy;
  }

  @NotNull
  public AttributeSpec<T> getSpec() {
    return myLoader.getAttributeSpec();
  }

  @NotNull
  public AttributeLoader<T> getLoader() {
    return myLoader;
  }

  /**
   * True unless the strategy is MUST_NOT or SHOULD_NOT; a null strategy counts as allowed. Unlike
   * hasCachedState, SHOULD_NOT makes this false.
   */
  public boolean isCachingAllowed() {
    return getCachingStrategy() != AttributeCachingStrategy.MUST_NOT &&
      getCachingStrategy() != AttributeCachingStrategy.SHOULD_NOT;
  }

  /**
   * @return true if value associated with this loader may be stored in cache.
   */
  public boolean hasCachedState() {
    return getCachingStrategy() != AttributeCachingStrategy.MUST_NOT;
  }

  public boolean isLoaderCacheable() {
    return myLoaderCacheable;
  }

  public boolean isSensitive() {
    return mySensitive;
  }

  @Override
  public String toString() {
    StringBuilder r = new StringBuilder();
    r.append(myLoader.getAttributeSpec());
    r.append(":dep(");
    r.append(getForestDependencies());
    r.append("),cache(");
    r.append(getCachingStrategy());
    r.append(')');
    return r.toString();
  }

  @NotNull
  public <R> AttributeLoaderInfo<R> cast(@NotNull AttributeSpec<R> spec) {
    // The cast is unchecked; the spec match is verified only when assertions are enabled.
    assert myLoader.getAttributeSpec().equals(spec) : spec + " " + myLoader.getAttributeSpec();
    return (AttributeLoaderInfo<R>) this;
  }

  @NotNull
  public Set<AttributeContextDependency> getContextDependencies() {
    return myContextDependencies;
  }

  public boolean hasContextDependency(@NotNull AttributeContextDependency dependency) {
    return isContextDependencyAllowed(myContextDependencies, dependency);
  }

  /**
   * If the loader declared the dependency itself, directly or through USER, this returns silently.
   * If it is present only in the aggregated set, inherited from dependencies, it logs a throttled
   * warning. Otherwise it throws IllegalStateException. Example: the loader declares nothing, a
   * dependency contributed USER, and USER_LOCALE is requested, which gives a warning.
   */
  public void checkContextDependency(@NotNull AttributeContextDependency dependency) {
    if(isContextDependencyAllowed(myLoaderContextDependencies, dependency)) return;
    if(!isContextDependencyAllowed(myContextDependencies, dependency))
      throw new IllegalStateException("requesting context information without declaring dependency: " + dependency);
    considerateLogger.warn(getSpec().toString(),"loader does not declare context dependency " + dependency);
  }

  private static boolean isContextDependencyAllowed(Set<AttributeContextDependency> dependenciesSet, AttributeContextDependency dependency) {
    // USER covers the narrower USER_LOCALE and USER_TIMEZONE; every other dependency must be
    // present itself.
    switch (dependency) {
      case USER_LOCALE:
      case USER_TIMEZONE:
        return dependenciesSet.contains(dependency) || dependenciesSet.contains(AttributeContextDependency.USER);
      default: return dependenciesSet.contains(dependency);
    }
  }

  public boolean hasDirectDependency(@NotNull AttributeSpec<?> spec) {
    for (AttributeLoaderInfo<?> info : myDependencies) {
      if(info.getSpec().equals(spec)) return true;
    }
    return false;
  }

  /**
   * @return true if requesting values through getRow* for rows, which values have not been previously prevalidated, is
   * disallowed
   */
  public boolean isPrevalidationDisabled() {
    return myPrevalidationDisabled;
  }

  public boolean isItemAccessAllowed() {
    return myItemAccessAllowed;
  }

  /**
   * Output has two sections. The first is a tree of specs, indented four spaces per level and
   * numbered by first-visit order. The second lists each distinct info once under the same number,
   * with its loader fields.
   */
  public String getDiagnostics() {
    StringBuilder r = new StringBuilder();
    List<AttributeLoaderInfo<?>> infos = new ArrayList<>();
    r.append("Attribute specs:\n");
    collectSpecsForDiagnostics(r, this, infos, DIAGNOSTICS_HIERARCHY_PREFIX);
    r.append("Attribute loader information:\n");
    for (int i = 0, infosSize = infos.size(); i < infosSize; i++) {
      AttributeLoaderInfo<?> info = infos.get(i);
      r.append(i).append(". ").append(info.getSpec()).append("\n");
      AttributeLoader<?> loader = info.getLoader();
      writeField(r, "loaderType", LoaderType.getType(loader));
      List<String> loaderClasses =
          CompositeAttributeLoader.getLoaderClasses(loader).stream().map(Class::getName).collect(Collectors.toList());
      writeField(r, "loaderClasses", loaderClasses);
      writeField(r, "contextDependencies", info.getContextDependencies());
      writeField(r, "forestDependencies", info.getForestDependencies());
      writeField(r, "cachingStrategy", info.getCachingStrategy());
      writeField(r, "globalTrail", loader.getGlobalTrail());
      writeField(r, "loaderCacheable", info.isLoaderCacheable());
    }
    return r.toString();
  }

  private static void writeField(StringBuilder r, String field, Object value) {
    r.append(DIAGNOSTICS_HIERARCHY_PREFIX).append(field).append(": ").append(value).append("\n");
  }

  /**
   * A repeated info keeps its earlier index, and its dependencies print as "..." instead of being
   * expanded again, so a dependency shared by several attributes is detailed only once.
   */
  private static void collectSpecsForDiagnostics(StringBuilder r, AttributeLoaderInfo<?> info,
                                                 List<AttributeLoaderInfo<?>> allInfos, String prefix)
  {
    int index = allInfos.indexOf(info);
    boolean existing = index >= 0;
    if(!existing) {
      allInfos.add(info);
      index = allInfos.size() - 1;
    }
    r.append(prefix);
    r.append(index);
    r.append(". ");
    r.append(info.getSpec());
    r.append("\n");
    List<AttributeLoaderInfo<?>> dependencies = info.getDependencies();
    if(!dependencies.isEmpty()) {
      String subPrefix = DIAGNOSTICS_HIERARCHY_PREFIX + prefix;
      if(existing) {
        r.append(subPrefix).append("...\n");
      } else {
        for (AttributeLoaderInfo<?> dependency : dependencies) {
          collectSpecsForDiagnostics(r, dependency, allInfos, subPrefix);
        }
      }
    }
  }

  /**
   * Mutable accumulator for one loader's info. Call setLoaderCacheable before addDependency,
   * because a later setLoaderCacheable(true) would overwrite the false set by a non-cacheable
   * dependency. myLoaderCacheable starts false.
   */
  public static class Builder<T> {
    @NotNull
    private final AttributeLoader<T> myLoader;
    /**
     * May be null; the constructor of the built info turns null into an empty set.
     */
    private final Set<AttributeContextDependency> myLoaderContextDependencies;
    private final List<AttributeLoaderInfo<?>> myDirectDependencies = new ArrayList<>();
    private final Set<ForestDependency> myForestDependencies = EnumSet.noneOf(ForestDependency.class);
    private final Set<AttributeContextDependency> myContextDependencies = EnumSet.noneOf(AttributeContextDependency.class);
    private AttributeCachingStrategy myCachingStrategy;
    private boolean myLoaderCacheable;
    private AttributeSensitivity mySensitivity;
    private boolean myAnyDependencySensitive;
    private boolean mySensitive;
    private boolean myValueDependsOnRowVisibility;

    public Builder(@NotNull AttributeLoader<T> loader) {
      myLoader = loader;
      // Seeds the forest dependencies with the loader's own kind, if ForestDependency gives one.
      ForestDependency type = ForestDependency.getType(loader);
      if(type != null) myForestDependencies.add(type);
      myLoaderContextDependencies = loader.getContextDependencies();
      if(myLoaderContextDependencies != null)
        addContextDependencies(myLoaderContextDependencies);
      // Starts from the loader's declared strategy; updateCachingStrategy can only replace it with
      // MUST_NOT.
      myCachingStrategy = loader.getCachingStrategy();
    }

    /**
     * Forest and context dependencies are unioned, a non-cacheable dependency makes this loader
     * non-cacheable, and sensitivity is ORed into myAnyDependencySensitive for build().
     */
    public void addDependency(@NotNull AttributeLoaderInfo<?> info) {
      myDirectDependencies.add(info);
      addForestDependencies(info.getForestDependencies());
      addContextDependencies(info.getContextDependencies());
      updateCachingStrategy(info);
      if(!info.isLoaderCacheable()) setLoaderCacheable(false);
      myAnyDependencySensitive |= info.isSensitive();
    }

    private void addForestDependencies(Set<ForestDependency> types) {
      myForestDependencies.addAll(types);
    }

    public void addContextDependencies(Set<AttributeContextDependency> contextDependencies) {
      myContextDependencies.addAll(contextDependencies);
      removeRedundantContextDependencies();
    }

    /**
     * USER subsumes locale and timezone, so the narrower entries are dropped; {USER_LOCALE, USER}
     * becomes {USER}.
     */
    private void removeRedundantContextDependencies() {
      if(myContextDependencies.contains(AttributeContextDependency.USER)) {
        myContextDependencies.remove(AttributeContextDependency.USER_LOCALE);
        myContextDependencies.remove(AttributeContextDependency.USER_TIMEZONE);
      }
    }

    /**
     * Only MUST_NOT propagates upward. Example: this loader has SHOULD and a dependency has
     * MUST_NOT, so the strategy becomes MUST_NOT and a performance note is logged. A dependency
     * with SHOULD_NOT leaves the strategy unchanged.
     */
    private void updateCachingStrategy(AttributeLoaderInfo<?> dependency) {
      AttributeCachingStrategy another = dependency.getCachingStrategy();
      if(myCachingStrategy == another) return;
      if(another == AttributeCachingStrategy.MUST_NOT) {
        if(myCachingStrategy == AttributeCachingStrategy.SHOULD) {
          considerateLogger.info(String.valueOf(myLoader.getAttributeSpec()),
              "possible performance issue: conflicting caching strategies: " +
              this + " has " + myCachingStrategy + ", depends on " + dependency + " which has " + another);
        }
        myCachingStrategy = another;
      }
    }

    public void setSensitivity(AttributeSensitivity sensitivity) {
      mySensitivity = sensitivity;
    }

    @Nullable
    public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
      return myLoader.getAttributeDependencies();
    }

    public void setLoaderCacheable(boolean loaderCacheable) {
      myLoaderCacheable = loaderCacheable;
    }

    /**
     * A transitively sensitive loader ignores its own SENSITIVE setting and is sensitive only when
     * some dependency is. It then gains the USER context dependency and depends on row visibility,
     * both of which disable prevalidation. Other loaders are sensitive when set SENSITIVE or when
     * any dependency is. NON_SENSITIVE_EXPLICITLY overrides both cases, and a null sensitivity
     * counts as neither.
     */
    private void calculateSensitiveFlagAndUpdateDependencies() {
      boolean isExplicitlyNonSensitive = mySensitivity == AttributeSensitivity.NON_SENSITIVE_EXPLICITLY;
      if (isTransitivelySensitive(myLoader)) {
        mySensitive = !isExplicitlyNonSensitive && myAnyDependencySensitive;
        if (mySensitive) {
          myValueDependsOnRowVisibility = true;
          addContextDependencies(Collections.singleton(AttributeContextDependency.USER));
        }
      } else {
        mySensitive = !isExplicitlyNonSensitive && (myAnyDependencySensitive || mySensitivity == AttributeSensitivity.SENSITIVE);
      }
    }

    /** An attribute is transitively sensitive if it derives its sensitivity from dependencies.
     *  It is either explicitly annotated with {@link TransitivelySensitive}, or is a multi-row or derived attribute loader. */
    private static boolean isTransitivelySensitive(@NotNull AttributeLoader<?> loader) {
      return AttributeImplUtil.isMultiRowLoader(loader) || loader instanceof DerivedAttributeLoader
          || loader.getClass().isAnnotationPresent(TransitivelySensitive.class);
    }

    @NotNull
    public AttributeLoaderInfo<T> build() {
      // Must run before the constructor, since it may add USER to the context dependencies and set
      // row-visibility dependence, which the constructor reads.
      calculateSensitiveFlagAndUpdateDependencies();
      return new AttributeLoaderInfo<>(myLoader, myLoaderContextDependencies, myDirectDependencies, myForestDependencies, myContextDependencies, myCachingStrategy,
          myLoaderCacheable, mySensitive, myValueDependsOnRowVisibility);
    }
  }
}
