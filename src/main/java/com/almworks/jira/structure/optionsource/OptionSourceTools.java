/*
 * Renders the edit HTML for option-backed fields and wraps functions in a cache that expires
 * quickly. The single- and multi-select entry points turn the current value into a list of
 * selected options. buildEditHTML puts that list into a Velocity parameter map and renders
 * options-edit.vm through the injected templating engine. The pseudo action and display parameters
 * are built once in the constructor and reused by every render. CachedFunction is an inner class
 * so each instance can reach the shared SyncToolsFactory when it builds its cache.
 */
package com.almworks.jira.structure.optionsource;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.rest.v1.IssueFieldsPseudoAction;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.template.TemplateSource;
import com.atlassian.jira.template.TemplateSources;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.google.common.collect.ImmutableMap;
import com.opensymphony.util.TextUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptionSourceTools {
  private final VelocityTemplatingEngine myTemplatingEngine;
  private final StructurePluginHelper myStructurePluginHelper;
  private final SyncToolsFactory mySyncToolsFactory;
  private final IssueFieldsPseudoAction myAction;
  private final Map<String, Object> myDisplayParameters;

  public OptionSourceTools(VelocityTemplatingEngine templatingEngine, StructurePluginHelper structurePluginHelper, SyncToolsFactory syncToolsFactory) {
    myTemplatingEngine = templatingEngine;
    myStructurePluginHelper = structurePluginHelper;
    mySyncToolsFactory = syncToolsFactory;
    // Built once for the edit-issue operation and passed to every template render as "action".
    myAction = new IssueFieldsPseudoAction(IssueOperations.EDIT_ISSUE_OPERATION, structurePluginHelper);
    myDisplayParameters = IssueFieldsPseudoAction.createDisplayParams();
  }

  @NotNull
  public <T> String buildSingleSelectEditHTML(@Nullable T value, @NotNull StructureField<T> field, @NotNull TypedOptionSource<T> optionSource) {
    // The template always gets a list. A null value becomes an empty list, meaning nothing is
    // selected. A non-null value becomes a one-element list.
    List<T> selected = value == null ? Collections.emptyList() : Collections.singletonList(value);
    return buildEditHTML(selected, field, optionSource, "s-option-single-select", false);
  }

  @NotNull
  public <T> String buildMultiSelectEditHTML(@Nullable List<T> value, @NotNull StructureField<List<T>> field, @NotNull TypedOptionSource<T> optionSource) {
    // A null multi-select value is treated as no selection. A non-null list is passed through
    // unchanged.
    List<T> selected = value == null ? Collections.emptyList() : value;
    return buildEditHTML(selected, field, optionSource, "s-option-multi-select", true);
  }

  @NotNull
  private <T> String buildEditHTML(@NotNull List<T> selected, @NotNull StructureField<?> field, @NotNull TypedOptionSource<T> optionSource, @NotNull String pickerClass, boolean multiple) {
    // Guava's ImmutableMap rejects null values, so every value put here must be non-null or the
    // build throws a NullPointerException.
    Map<String, Object> velocityParams = ImmutableMap.<String, Object> builder()
      .put("spec", StructureUtil.toJson(optionSource.getSpec()))
      .put("endpoint", optionSource.isSearchable() ? "search" : "list")
      .put("values", selected)
      .put("pickerClass", pickerClass)
      .put("field", field)
      .put("optionSource", optionSource)
      .put("multiple", multiple)
      .put("action", myAction)
      .put("displayParameters", myDisplayParameters)
      .put("auiparams", Collections.emptyMap())
      .put("textutils", new TextUtils())
      .put("helper", myStructurePluginHelper)
      .put("valuesString", selected.stream().map(o -> Objects.toString(optionSource.getId(o))).collect(Collectors.joining(", ")))
      .build();
    TemplateSource source = TemplateSources.file("/templates/structure/field/options-edit.vm");
    // The rendered markup is trimmed, so leading and trailing whitespace from the template is not
    // returned.
    return myTemplatingEngine.render(source).applying(velocityParams).asHtml().trim();
  }

  public <K, V> CachedFunction<K, V> createCachedFunction(Class<?> clazz, Function<K, V> function) {
    return new CachedFunction<>(clazz, function);
  }

  /**
   * A Function backed by a local cache. On a miss, the wrapped function computes the value. A load
   * failure is logged and replaced by a default instead of being thrown.
   */
  public class CachedFunction<K, V> implements Function<K, V> {
    private final Cache<K, V> myCache;
    private final Logger myLogger;

    public CachedFunction(Class<?> aClass, Function<K, V> function) {
      // The class passed in sets both the cache name and the timeout key. For example, class
      // com.x.Foo gives "com.x.Foo.cache" and "com.x.Foo.timeout".
      myCache = mySyncToolsFactory.getLocalCache(aClass.getName() + ".cache",
        LocalCacheSettings.fromCommon(CommonCacheSettings.fastExpiring(aClass.getName() + ".timeout")),
        function::apply);
      myLogger = LoggerFactory.getLogger(aClass);
    }

    public V getOrDefault(K key, V defaultValue) {
      try {
        // Returns the cached value, or loads it through the wrapped function on a miss.
        return myCache.get(key);
      } catch (Cache.LoadException e) {
        myLogger.warn("Cannot apply a caching function", e);
        return defaultValue;
      }
    }

    @Override
    public V apply(K k) {
      // As a plain Function, a failed load yields null.
      return getOrDefault(k, null);
    }

    public void clearCaches() {
      myCache.invalidateAll();
    }

    public void clearCaches(@NotNull Predicate<K> keyPredicate) {
      // Matching keys are collected into a list first, so invalidation only starts after the key
      // stream has been fully read.
      myCache.getKeys().stream().filter(keyPredicate).collect(Collectors.toList()).forEach(myCache::invalidate);
    }
  }
}
