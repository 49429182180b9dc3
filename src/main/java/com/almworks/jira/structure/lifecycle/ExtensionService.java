/*
 * Holds one tracker for each kind of plug-in module that extends Structure. Each getter passes the
 * plug-in accessor to its tracker's getExtensions. While the component runs, it listens for
 * plug-in enable and disable events and clears every tracker on each event. Stopping clears them
 * as well and turns off the cache clearing that starting turned on. Several kinds are wrapped in
 * small holder classes that index descriptors by complete module key and obtain the module through
 * Util.getModuleSafe when asked.
 */
package com.almworks.jira.structure.lifecycle;

import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.backup.StructureBackupProvider;
import com.almworks.jira.structure.api.calendar.CalendarProvider;
import com.almworks.jira.structure.api.effect.EffectProvider;
import com.almworks.jira.structure.api.effector.Effector;
import com.almworks.jira.structure.api.extension.StructureCoreExtension;
import com.almworks.jira.structure.api.forest.SQuerySkeletonFactory;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.query.StructureQueryConstraint;
import com.almworks.jira.structure.extension.AttributeProviderDescriptor;
import com.almworks.jira.structure.extension.BackupProviderDescriptor;
import com.almworks.jira.structure.extension.CalendarProviderDescriptor;
import com.almworks.jira.structure.extension.EffectProviderDescriptor;
import com.almworks.jira.structure.extension.EffectorDescriptor;
import com.almworks.jira.structure.extension.GeneratorDescriptor;
import com.almworks.jira.structure.extension.ItemTypeDescriptor;
import com.almworks.jira.structure.extension.SQuerySkeletonFactoryDescriptor;
import com.almworks.jira.structure.extension.StructureCoreExtensionDescriptor;
import com.almworks.jira.structure.extension.StructureQueryConstraintDescriptor;
import com.almworks.jira.structure.util.Util;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The enabled modules of each kind that extends the plug-in, built on first use and dropped when a
 * plug-in is enabled or disabled.
 */
public class ExtensionService extends LifecycleAwareComponent {
  private static final Logger logger = LoggerFactory.getLogger(ExtensionService.class);
  /**
   * Static and shared by every StructureQueryConstraints instance, so each new instance gets a
   * higher version than any built before it; the first version is 1.
   */
  private static final AtomicLong ourConstraintsVersion = new AtomicLong();

  private final PluginAccessor myPluginAccessor;
  private final PluginEventManager myEventManager;

  private final ExtensionTracker<StructureCoreExtensionDescriptor, Map<String, StructureCoreExtension>> myCoreExtensions =
    new ExtensionTracker.ModuleMap<>(StructureCoreExtensionDescriptor.class, StructureCoreExtension.class);
  /**
   * FactoryBased trackers turn the descriptor list into a holder through the given factory; a
   * holder over an empty list is passed as well.
   */
  private final ExtensionTracker<ItemTypeDescriptor, StructureItemTypes> myItemTypes =
    new ExtensionTracker.FactoryBased<>(ItemTypeDescriptor.class, StructureItemTypes::new, new StructureItemTypes(Collections.emptyList()));
  private final ExtensionTracker<AttributeProviderDescriptor, List<AttributeLoaderProvider>> myAttributeProviders =
    new ExtensionTracker.ModuleList<>(AttributeProviderDescriptor.class, AttributeLoaderProvider.class);
  private final ExtensionTracker<EffectProviderDescriptor, StructureEffectProviders> myEffectProviders =
    new ExtensionTracker.FactoryBased<>(EffectProviderDescriptor.class, StructureEffectProviders::new, new StructureEffectProviders(Collections.emptyList()));
  private final ExtensionTracker<EffectorDescriptor, StructureEffectors> myEffectors =
    new ExtensionTracker.FactoryBased<>(EffectorDescriptor.class, StructureEffectors::new, new StructureEffectors(Collections.emptyList()));
  /**
   * The raw Class cast is needed because GeneratorDescriptor.class cannot be typed as
   * Class<GeneratorDescriptor<?>>; the resulting warnings are suppressed.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private final ExtensionTracker<GeneratorDescriptor<?>, Map<String, GeneratorDescriptor<?>>> myGenerators =
    new ExtensionTracker.FactoryBased<>((Class) GeneratorDescriptor.class, ExtensionService::byCompleteKey, Collections.emptyMap());
  private final ExtensionTracker<StructureQueryConstraintDescriptor, StructureQueryConstraints> myQueryConstraints =
    new ExtensionTracker.FactoryBased<>(StructureQueryConstraintDescriptor.class, StructureQueryConstraints::new,
      new StructureQueryConstraints(Collections.emptyList()));
  private final ExtensionTracker<SQuerySkeletonFactoryDescriptor, Map<String, SQuerySkeletonFactory>> mySkeletonFactories =
    new ExtensionTracker.ModuleMap<SQuerySkeletonFactoryDescriptor, SQuerySkeletonFactory>(SQuerySkeletonFactoryDescriptor.class, SQuerySkeletonFactory.class) {
      /**
       * Factories are found by the type of the query they read, the "type" parameter of the module.
       */
      @Override
      protected String getMapKey(SQuerySkeletonFactoryDescriptor descriptor) {
        String type = descriptor.getParams().get("type");
        // A module without a "type" parameter falls back to its module key: a module keyed "x"
        // with type "jql" is found under "jql", and one keyed "x" with no type under "x".
        return type == null ? descriptor.getKey() : type;
      }
    };
  private final ExtensionTracker<CalendarProviderDescriptor, Map<String, CalendarProvider>> myCalendarProviders =
    new ExtensionTracker.ModuleMap<>(CalendarProviderDescriptor.class, CalendarProvider.class);
  private final ExtensionTracker<BackupProviderDescriptor, StructureBackupProviders> myBackupProviders =
    new ExtensionTracker.FactoryBased<>(BackupProviderDescriptor.class, StructureBackupProviders::new, new StructureBackupProviders(Collections.emptyList()));

  /**
   * clear walks only this list, so any tracker declared above must also be listed here to be
   * dropped on plug-in events.
   */
  private final List<ExtensionTracker<?, ?>> myTrackers = Arrays.asList(myCoreExtensions, myItemTypes, myAttributeProviders,
    myEffectProviders, myEffectors, myGenerators, myQueryConstraints, mySkeletonFactories, myCalendarProviders, myBackupProviders);

  public ExtensionService(PluginAccessor pluginAccessor, PluginEventManager eventManager) {
    myPluginAccessor = pluginAccessor;
    myEventManager = eventManager;
  }

  @Override
  protected void startComponent() {
    // Registration lets the @PluginEventListener methods receive events; stopComponent unregisters
    // it.
    myEventManager.register(this);
    // caches may be cleared once the plug-in runs
    CacheUtil.enableClearingCaches(true);
  }

  @Override
  protected void stopComponent() {
    // Stopping reverses the start order: cache clearing is turned off first, then listening stops,
    // and the trackers are cleared last.
    CacheUtil.enableClearingCaches(false);
    myEventManager.unregister(this);
    clear();
  }

  @PluginEventListener
  public void onPluginEnabled(PluginEnabledEvent event) {
    // Any plug-in event clears every kind of module, not only those of the plug-in concerned.
    clear();
  }

  @PluginEventListener
  public void onPluginDisabled(PluginDisabledEvent event) {
    clear();
  }

  public void clear() {
    // Clears the trackers in list order.
    myTrackers.forEach(ExtensionTracker::clear);
  }

  /**
   * @return core extensions by module key
   */
  @NotNull
  public Map<String, StructureCoreExtension> getCoreExtensions() {
    return myCoreExtensions.getExtensions(myPluginAccessor);
  }

  @NotNull
  public StructureItemTypes getStructureItemTypes() {
    // ItemResolverImpl finds item type modules through this index.
    return myItemTypes.getExtensions(myPluginAccessor);
  }

  @NotNull
  public List<AttributeLoaderProvider> getItemAttributeProviders() {
    return myAttributeProviders.getExtensions(myPluginAccessor);
  }

  @NotNull
  public StructureEffectProviders getStructureEffectProviders() {
    return myEffectProviders.getExtensions(myPluginAccessor);
  }

  @NotNull
  public StructureEffectors getStructureEffectors() {
    return myEffectors.getExtensions(myPluginAccessor);
  }

  /**
   * @return generator descriptors by module key
   */
  @NotNull
  public Map<String, GeneratorDescriptor<?>> getGeneratorDescriptors() {
    return myGenerators.getExtensions(myPluginAccessor);
  }

  @NotNull
  public StructureQueryConstraints getStructureQueryConstraints() {
    return myQueryConstraints.getExtensions(myPluginAccessor);
  }

  /**
   * @return skeleton factories by the type of query
   */
  @NotNull
  public Map<String, SQuerySkeletonFactory> getSQuerySkeletonFactories() {
    return mySkeletonFactories.getExtensions(myPluginAccessor);
  }

  /**
   * @return calendar providers by module key
   */
  @NotNull
  public Map<String, CalendarProvider> getCalendarProviders() {
    return myCalendarProviders.getExtensions(myPluginAccessor);
  }

  @NotNull
  public StructureBackupProviders getStructureBackupProviders() {
    return myBackupProviders.getExtensions(myPluginAccessor);
  }

  /**
   * A later descriptor with the same complete key replaces the earlier one but keeps its position.
   * The result is a read-only map in descriptor order.
   */
  private static <D extends ModuleDescriptor<?>> Map<String, D> byCompleteKey(List<D> descriptors) {
    Map<String, D> r = new LinkedHashMap<>();
    for (D descriptor : descriptors) {
      r.put(descriptor.getCompleteKey(), descriptor);
    }
    return Collections.unmodifiableMap(r);
  }

  /**
   * Item types by their keys, the complete keys of their modules.
   */
  public static class StructureItemTypes {
    private final Map<String, ItemTypeDescriptor> myDescriptors;

    StructureItemTypes(List<ItemTypeDescriptor> descriptors) {
      myDescriptors = byCompleteKey(descriptors);
    }

    @Nullable
    public ItemTypeDescriptor getItemTypeDescriptor(@Nullable String itemType) {
      return itemType == null ? null : myDescriptors.get(itemType);
    }

    @Nullable
    public ItemTypeDescriptor getItemTypeDescriptor(@Nullable ItemIdentity itemId) {
      return itemId == null ? null : getItemTypeDescriptor(itemId.getItemType());
    }

    @Nullable
    public StructureItemType getItemType(@Nullable String itemType) {
      ItemTypeDescriptor descriptor = getItemTypeDescriptor(itemType);
      // A null or unknown key gives null; otherwise the module is obtained from the descriptor
      // through Util.getModuleSafe on each call.
      return descriptor == null ? null : Util.getModuleSafe(StructureItemType.class, descriptor);
    }
  }

  public static class StructureEffectProviders {
    private final Map<String, EffectProviderDescriptor> myDescriptors;

    StructureEffectProviders(List<EffectProviderDescriptor> descriptors) {
      myDescriptors = byCompleteKey(descriptors);
    }

    @Nullable
    public EffectProvider getEffectProvider(@Nullable String moduleKey) {
      EffectProviderDescriptor descriptor = moduleKey == null ? null : myDescriptors.get(moduleKey);
      // Same lookup as for item types: a null or unknown key gives null, otherwise the module
      // comes from Util.getModuleSafe.
      return descriptor == null ? null : Util.getModuleSafe(EffectProvider.class, descriptor);
    }
  }

  public static class StructureEffectors {
    private final Map<String, EffectorDescriptor> myDescriptors;

    StructureEffectors(List<EffectorDescriptor> descriptors) {
      myDescriptors = byCompleteKey(descriptors);
    }

    @Nullable
    public EffectorDescriptor getDescriptor(@Nullable String moduleKey) {
      return moduleKey == null ? null : myDescriptors.get(moduleKey);
    }

    @Nullable
    public Effector getEffector(@Nullable String moduleKey) {
      EffectorDescriptor descriptor = getDescriptor(moduleKey);
      // The descriptor alone is also available through getDescriptor, without obtaining the
      // module.
      return descriptor == null ? null : Util.getModuleSafe(Effector.class, descriptor);
    }
  }

  /**
   * The query constraints by their names; a new version is made each time the modules change.
   */
  public static class StructureQueryConstraints {
    /**
     * Set when the instance is built, so a constraint set built after a plug-in event has a
     * different version from the one before, and comparing versions tells the two sets apart.
     */
    private final long myVersion = ourConstraintsVersion.incrementAndGet();
    private final Map<String, StructureQueryConstraint> myConstraintsByName = new LinkedHashMap<>();

    StructureQueryConstraints(List<StructureQueryConstraintDescriptor> descriptors) {
      for (StructureQueryConstraintDescriptor descriptor : descriptors) {
        String problem = descriptor.validateName();
        // A descriptor whose name fails validation is logged with the reason and skipped.
        if (problem != null) {
          logger.warn("query constraint " + descriptor.getCompleteKey() + " is ignored: " + problem);
          continue;
        }
        StructureQueryConstraint constraint = Util.getModuleSafe(StructureQueryConstraint.class, descriptor);
        // A descriptor whose module cannot be obtained is skipped without logging.
        if (constraint == null) continue;
        StructureQueryConstraint expunged = myConstraintsByName.put(descriptor.getName(), constraint);
        // On a duplicate name the later module replaces the earlier one, and both are named in the
        // warning.
        if (expunged != null) logger.warn("query constraints " + constraint + " and " + expunged + " have the same name " + descriptor.getName());
      }
    }

    public long getVersion() {
      return myVersion;
    }

    @NotNull
    public Map<String, StructureQueryConstraint> getConstraintsByName() {
      // A read-only view of the map, not a copy.
      return Collections.unmodifiableMap(myConstraintsByName);
    }
  }

  /**
   * The backup providers by the key of the app (plug-in) they come from.
   */
  public static class StructureBackupProviders {
    private final Map<String, List<StructureBackupProvider>> myProvidersByApp = new LinkedHashMap<>();

    StructureBackupProviders(List<BackupProviderDescriptor> descriptors) {
      for (BackupProviderDescriptor descriptor : descriptors) {
        StructureBackupProvider provider = Util.getModuleSafe(StructureBackupProvider.class, descriptor);
        // Providers are grouped by plug-in key in descriptor order. Descriptors without a module
        // are skipped, so an app appears only when it has at least one provider.
        if (provider != null) myProvidersByApp.computeIfAbsent(descriptor.getPluginKey(), k -> new ArrayList<>()).add(provider);
      }
    }

    @NotNull
    public Map<String, List<StructureBackupProvider>> getProvidersByApp() {
      // A read-only view of the map; the provider lists inside it are the ones built above.
      return Collections.unmodifiableMap(myProvidersByApp);
    }
  }
}
