/*
 * Builds, for a collection of requested attribute specs, a map from each spec to its loader info,
 * covering every dependency reached from them, by asking each provider from the extension service
 * for a loader and combining the results. loadAttributes drives a depth-first walk through
 * loadAttribute, which reuses entries already in the map or in AttributeLoaderCache and otherwise
 * calls buildAttributeInfo. buildAttributeInfo gets a builder from createCompositeLoaderBuilder
 * and then resolves that builder's declared dependencies recursively. A spec whose provisioning
 * fails is remembered in a set shared across calls, and the whole assembly is retried without it
 * until clear() is called. LoaderCreationInfo carries cacheability and implied context
 * dependencies from each provider call into the builder.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.composition.CompositeAttributeLoader;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceEvent;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.structure.commons.util.AttributeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
class AttributeLoaderAssembler {
  private static final Logger logger = LoggerFactory.getLogger(AttributeLoaderAssembler.class);
  /**
   * Package-visible and static, so the nested LoaderCreationInfo and every provider warning in
   * this class go through the same logger.
   */
  static final ConsiderateLogger providerLogger = new ConsiderateLogger(logger);

  private final ExtensionService myExtensionService;
  private final AttributePerformanceTracker myPerformanceTracker;
  private final AttributeFormatConversion myConversion;
  /**
   * Top-level specs that failed in any earlier call, skipped by loadAttributes until clear(); a
   * concurrent key set, so calls running at the same time can read and add to it.
   */
  private final Set<AttributeSpec<?>> myFailedAttributeSpecs = ConcurrentHashMap.newKeySet();
  private final AttributeLoaderCache myAttributeLoaderCache;
  @NotNull
  private final AttributeSensitivityManager mySensitivityManager;

  AttributeLoaderAssembler(ExtensionService extensionService, AttributePerformanceTracker performanceTracker,
                           AttributeFormatConversion conversion, AttributeLoaderCache attributeLoaderCache, @NotNull AttributeSensitivityManager sensitivityManager) {
    myExtensionService = extensionService;
    myPerformanceTracker = performanceTracker;
    myConversion = conversion;
    myAttributeLoaderCache = attributeLoaderCache;
    mySensitivityManager = sensitivityManager;
  }

  /**
   * Forgets earlier failures, so the next loadAttributes call asks the providers again for those
   * specs.
   */
  public void clear() {
    myFailedAttributeSpecs.clear();
  }

  /**
   * One loaderMap and one stack are shared by all requested specs, so a dependency common to
   * several of them is built once. The failed set given to the result is filtered to the requested
   * specs, because the shared set may also hold specs from other calls.
   */
  @NotNull
  AttributeLoaderAssembly loadAttributes(Collection<? extends AttributeSpec<?>> requestedAttributes,
      AttributeLoaderAssemblyContext context)
    throws AttributeProcessException
  {
    List<AttributeSpec<?>> stack = new ArrayList<>();
    Map<AttributeSpec<?>, AttributeLoaderInfo<?>> loaderMap = new LinkedHashMap<>();
    List<AttributeLoaderProvider> providers = myExtensionService.getItemAttributeProviders();
    // Tracks the top-level spec being resolved, so a failure deep inside a dependency marks that
    // top-level spec as failed rather than the dependency that threw.
    AttributeSpec<?> currentAttribute = null;

    try {
      for (AttributeSpec<?> attributeSpec : requestedAttributes) {
        currentAttribute = attributeSpec;
        if (!myFailedAttributeSpecs.contains(currentAttribute)) {
          loadAttribute(attributeSpec, loaderMap, stack, providers, context);
        }
      }
      return new AttributeLoaderAssembly(loaderMap, requestedAttributes,
        myFailedAttributeSpecs.stream()
          .filter(requestedAttributes::contains)
          .collect(Collectors.toSet()));

    } catch (AttributeProvisionException e) {
      // Every provision failure, including a cycle or a dependency with no loader, restarts the
      // whole assembly with a fresh map and stack. Each retry adds one spec that the loop did not
      // skip, so retries are bounded by the number of requested specs. Example: requested [A, B],
      // where B depends on C and nothing serves C; the first pass throws on B, B is added, and the
      // second pass returns A with failed set {B}. Cacheable infos stored during the failed pass
      // stay in the loader cache, so the retry can reuse them.
      providerLogger.warn(currentAttribute.toString(),
          "cannot be loaded: "+e.getMessage() + ": " +e.getDependencyTrace());
      myPerformanceTracker.count(AttributePerformanceEvent.PROVISION_EXCEPTION);
      myFailedAttributeSpecs.add(currentAttribute);
      return loadAttributes(requestedAttributes, context); // try again
    }
  }

  /**
   * The stack holds the specs still open on the current dependency path; it is pushed before
   * recursing and popped in finally, so it stays balanced when an exception unwinds.
   */
  @NotNull
  private <T> AttributeLoaderInfo<T> loadAttribute(AttributeSpec<T> spec,
      Map<AttributeSpec<?>, AttributeLoaderInfo<?>> loaderMap,
      List<AttributeSpec<?>> stack, List<AttributeLoaderProvider> providers,
      AttributeLoaderAssemblyContext context)
    throws AttributeProvisionException, AttributeProcessException
  {
    // Checked for every spec, so a long dependency walk can stop part way through.
    context.checkCancelled();

    // Checked before the stack, so a spec already finished in this assembly and reached again by
    // another path (a diamond) is reused; only specs still open on the stack count as a cycle.
    AttributeLoaderInfo<?> existing = loaderMap.get(spec);
    if (existing != null) {
      return existing.cast(spec);
    }

    // Example: A depends on B and B depends on A; the stack is [A, B] when A is reached again, and
    // that stack becomes the dependency trace of the exception.
    if (stack.contains(spec)) {
      throw new AttributeProvisionException("circular attribute dependency coming to [" + spec + "]", stack);
    }
    stack.add(spec);

    AttributeLoaderInfo<T> attributeInfo = myAttributeLoaderCache.getIfPresent(spec);
    try {
      if (attributeInfo == null) {
        attributeInfo = buildAttributeInfo(spec, loaderMap, stack, providers, context);

        // Only infos marked cacheable go to the shared cache; the others are rebuilt in every
        // assembly but still enter this assembly's map.
        if (attributeInfo.isLoaderCacheable()) {
          myAttributeLoaderCache.put(spec, attributeInfo);
        }
        // Put only after buildAttributeInfo has resolved the dependencies, so on this path each
        // dependency enters the map before the spec that needs it.
        loaderMap.put(spec, attributeInfo);
      } else {
        // attribute loaders can forward to other loaders with different specs
        // make sure that loaders with same specs end up in the same instance.
        assert attributeInfo.getSpec().equals(spec);
        // A cached info already holds its dependency infos, so they are copied into the map
        // without asking any provider again.
        addToLoaderMapWithDependencies(loaderMap, attributeInfo);
      }

      return attributeInfo;
    } finally {
      AttributeSpec<?> removed = stack.remove(stack.size() - 1);
      assert removed == spec : removed + " " + spec;
    }
  }

  /**
   * Creates the loader first, then resolves each dependency the builder reports through
   * loadAttribute with the same stack, so cycles through dependencies are detected; a null
   * dependency set means there is nothing to resolve. Sensitivity comes from the sensitivity
   * manager's current strategy and is set just before the info is built.
   */
  private <T> AttributeLoaderInfo<T> buildAttributeInfo(AttributeSpec<T> spec,
      Map<AttributeSpec<?>, AttributeLoaderInfo<?>> loaderMap, List<AttributeSpec<?>> stack,
      List<AttributeLoaderProvider> providers, AttributeLoaderAssemblyContext context)
    throws AttributeProvisionException, AttributeProcessException
  {
    AttributeLoaderInfo.Builder<T> attributeInfoBuilder = createCompositeLoaderBuilder(spec, providers, context,
        stack);

    Set<? extends AttributeSpec<?>> dependencies = attributeInfoBuilder.getAttributeDependencies();
    if (dependencies != null) {
      for (AttributeSpec<?> dependency : dependencies) {
        AttributeLoaderInfo<?> dependencyInfo = loadAttribute(dependency, loaderMap, stack, providers, context);
        attributeInfoBuilder.addDependency(dependencyInfo);
      }
    }

    // Note that, onwards,
    // the Attribute Loaders have been created for all the requested loader specs
    // and their dependencies are just stored in attributeInfoBuilder.
    attributeInfoBuilder.setSensitivity(mySensitivityManager.getStrategy().getSensitivity(spec));

    return attributeInfoBuilder.build();
  }

  /**
   * putIfAbsent keeps an entry that is already in the map and stops the walk there, so shared
   * dependencies are visited once and instances already in the map are not replaced.
   */
  private void addToLoaderMapWithDependencies(Map<AttributeSpec<?>, AttributeLoaderInfo<?>> loaderMap,
    AttributeLoaderInfo<?> attributeInfo)
  {
    AttributeSpec<?> spec = attributeInfo.getSpec();
    if (loaderMap.putIfAbsent(spec, attributeInfo) == null) {
      for (AttributeLoaderInfo<?> dependency : attributeInfo.getDependencies()) {
        addToLoaderMapWithDependencies(loaderMap, dependency);
      }
    }
  }

  /**
   * Asks every provider for a loader of spec. A loader whose spec equals spec is kept as is; one
   * whose spec is a generalization that can be matched by format conversion and parameter
   * replacement is adapted; the others are skipped. Exact loaders are placed ahead of adapted
   * ones, all of them are combined into one loader, and the merged creation info sets cacheability
   * and implied context dependencies on the returned builder.
   */
  @NotNull
  private <T> AttributeLoaderInfo.Builder<T> createCompositeLoaderBuilder(AttributeSpec<T> spec,
      List<AttributeLoaderProvider> providers, AttributeLoaderAssemblyContext context, List<AttributeSpec<?>> stack)
    throws AttributeProvisionException
  {
    List<AttributeLoader<T>> loaders = new ArrayList<>();
    List<AttributeLoader<T>> convertedLoaders = new ArrayList<>();
    // Starts cacheable with no dependencies, the neutral value for merge, so a single contributing
    // provider that is not cacheable makes the whole result non-cacheable.
    LoaderCreationInfo mergedCreationInfo = new LoaderCreationInfo();

    for (AttributeLoaderProvider provider : providers) {
      AttributeLoader<?> loader = null;
      LoaderCreationInfo creationInfo = null;

      try {
        // prepareForProvider and clearAfterProvider bracket each call; creationInfo is captured
        // inside the try, before the finally clears the context, so it records only this
        // provider's call.
        context.prepareForProvider();

        loader = provider.createAttributeLoader(spec, context);
        creationInfo = new LoaderCreationInfo(context);
      }
      catch (StructureProviderException e) {
        // A provider exception is logged and only that provider is skipped; the others are still
        // asked.
        providerLogger.warn(provider.getClass().getSimpleName(), "cannot serve attribute " + spec + ": " + e.getMessage());
      }
      catch (RuntimeException | LinkageError e) {
        providerLogger.warn(provider.getClass().getSimpleName(), "failed to create loader for " + spec, e);
      }
      finally {
        context.clearAfterProvider();
      }

      // A null loader means the provider does not serve this spec; creationInfo is also null
      // whenever the provider threw.
      if (loader == null || creationInfo == null) {
        continue;
      }

      // Only logs missing declarations; the loader is still used.
      creationInfo.checkImpliedDependenciesDeclared(loader);

      AttributeSpec<?> loaderSpec = loader.getAttributeSpec();

      if (loaderSpec.equals(spec)) {
        loaders.add(AttributeUtil.castLoader(spec, loader));
        mergedCreationInfo.merge(creationInfo);
        continue;
      }

      // The loader's spec, taken in the requested format, must be a generalization of the
      // requested spec; otherwise the provider is reported as having created an invalid loader.
      if (!AttributeUtil.isGeneralization(loaderSpec.as(spec.getFormat()), spec)) {
        providerLogger.warn(provider.getClass().getSimpleName(), "created invalid loader: asked for " + spec + ", created " + loader + " (" + loaderSpec + ")");
        continue;
      }

      ValueFormat<T> specFormat = spec.getFormat();
      // Skipped without a warning when the format differs and no conversion exists.
      if (!loaderSpec.is(specFormat) && !myConversion.isConvertible(loaderSpec, specFormat))
        continue;

      if (!loaderSpec.getParamsMap().equals(spec.getParamsMap())) {
        // Wraps the loader in a derived loader built from its spec with the requested parameters,
        // so after this step the spec can differ from the requested one only in format.
        loader = replaceParams(loaderSpec, spec.getParamsMap());
        loaderSpec = loader.getAttributeSpec();
      }
      assert loaderSpec.as(specFormat).equals(spec);

      AttributeLoader<T> convertedLoader;
      if (loaderSpec.is(specFormat)) {
        convertedLoader = AttributeUtil.castLoader(spec, loader);
      } else {
        // The conversion is known to exist from the isConvertible check above.
        convertedLoader = myConversion.findConversion(loader, spec);
      }
      assert convertedLoader != null : "created invalid loader: asked for " + spec + ", created " + loaderInfo(loader);
      assert convertedLoader.getAttributeSpec().equals(spec) : "bad conversion: " + loaderInfo(loader) + " => " + loaderInfo(convertedLoader) + " -- needed " + spec;
      convertedLoaders.add(convertedLoader);
      mergedCreationInfo.merge(creationInfo);
    }

    // Exact loaders come first in the list handed to createSingleLoader, ahead of converted ones.
    loaders.addAll(convertedLoaders);
    AttributeLoader<T> singleLoader = createSingleLoader(loaders, spec, stack);
    return mergedCreationInfo.updateBuilder(new AttributeLoaderInfo.Builder<>(singleLoader));
  }

  /**
   * No loaders throws a provision exception, which sends loadAttributes into its retry path; one
   * loader is used directly; several are combined into a composite, and an
   * IllegalArgumentException from that step becomes a provision exception carrying the stack.
   */
  private static <T> AttributeLoader<T> createSingleLoader(List<AttributeLoader<T>> loaders,
                                                           AttributeSpec<T> spec, List<AttributeSpec<?>> stack)
    throws AttributeProvisionException
  {
    if (loaders.isEmpty()) throw new AttributeProvisionException("loaders are not available for " + spec, stack);
    if (loaders.size() == 1) return loaders.get(0);
    try {
      return CompositeAttributeLoader.create(spec, loaders);
    } catch (IllegalArgumentException e) {
      throw new AttributeProvisionException("cannot create composite loader for " + spec + ": " + e.getMessage(), stack);
    }
  }

  /**
   * Builds a loader for dependency's spec with newParams that derives its value from dependency
   * through SimpleDerivedAttributeLoader.idLoader.
   */
  private static <X> AttributeLoader<X> replaceParams(AttributeSpec<X> dependency, Map<String, Object> newParams) {
    AttributeSpec<X> spec = dependency.replaceParams(newParams);
    return SimpleDerivedAttributeLoader.idLoader(spec, dependency);
  }

  private static String loaderInfo(AttributeLoader<?> loader) {
    return String.format("%s (%s)", loader, loader.getAttributeSpec());
  }

  /**
   * Holds what the context recorded during one provider call, and also serves as the target that
   * merges those records across providers.
   */
  private static class LoaderCreationInfo {
    private boolean myLoaderCacheable;
    @NotNull private Set<AttributeContextDependency> myImpliedProviderDependencies;

    public LoaderCreationInfo() {
      myLoaderCacheable = true;
      myImpliedProviderDependencies = EnumSet.noneOf(AttributeContextDependency.class);
    }

    public LoaderCreationInfo(AttributeLoaderAssemblyContext context) {
      myLoaderCacheable = context.isLoaderCacheable();
      myImpliedProviderDependencies = context.getImpliedProviderDependencies();
    }

    /**
     * Compares the dependencies the context recorded for the provider's calls with those the
     * loader itself declares, and warns about any the loader leaves out.
     */
    public void checkImpliedDependenciesDeclared(AttributeLoader<?> loader) {
      if (myImpliedProviderDependencies.isEmpty()) {
        return;
      }
      Set<AttributeContextDependency> missedDependencies = EnumSet.copyOf(myImpliedProviderDependencies);
      Set<AttributeContextDependency> loaderDependencies = loader.getContextDependencies();
      if (loaderDependencies != null) {
        missedDependencies.removeAll(loaderDependencies);
      }
      if (!missedDependencies.isEmpty()) {
        providerLogger.warn(loader.getClass().getSimpleName(),
          " loader does not declare " + missedDependencies + " context dependencies, they are implied by its provider's calls");
      }
    }

    public void merge(LoaderCreationInfo info) {
      // Stays cacheable only while every merged provider call was cacheable.
      myLoaderCacheable &= info.myLoaderCacheable;
      // Copies before adding, so the current set is never changed in place.
      myImpliedProviderDependencies = EnumSet.copyOf(myImpliedProviderDependencies);
      myImpliedProviderDependencies.addAll(info.myImpliedProviderDependencies);
    }

    public <T> AttributeLoaderInfo.Builder<T> updateBuilder(AttributeLoaderInfo.Builder<T> builder) {
      builder.setLoaderCacheable(myLoaderCacheable);
      builder.addContextDependencies(myImpliedProviderDependencies);
      return builder;
    }
  }
}
