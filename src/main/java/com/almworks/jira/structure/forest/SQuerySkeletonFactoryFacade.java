/*
 * Turns an sQuery spec into a read-only forest source holding the query's skeleton. Query types
 * with a known module key become a single row pointing at a newly created transient generator; any
 * other type is passed to the registered skeleton factory for that type, which writes rows into
 * the builder. The built fragment is added to a transient SimpleForestSource, whose latest forest
 * is then frozen into an ImmutableForestSource.
 */
package com.almworks.jira.structure.forest;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.SQuerySkeletonFactory;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.generator.GeneratorManager;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.row.RowManagerInternals;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class SQuerySkeletonFactoryFacade {
  /**
   * Module keys used when the query does not ask for recent items; a type missing from the chosen
   * map falls through to the extension factories.
   */
  private static final Map<String, String> MODULE_KEYS = ImmutableMap.of(
    "jql", "com.almworks.jira.structure:inserter-jql",
    "text", "com.almworks.jira.structure:inserter-text",
    "cql", "com.almworks.structure.pages:inserter-confluence-pages"
  );

  /**
   * Used when isShowRecent is set; jql and text both map to the same recent-issues module.
   */
  private static final Map<String, String> MODULE_KEYS_FOR_RECENT = ImmutableMap.of(
    "jql", "com.almworks.jira.structure:inserter-recent-issues",
    "text", "com.almworks.jira.structure:inserter-recent-issues",
    "cql", "com.almworks.structure.pages:inserter-recent-pages"
  );

  private final ExtensionService myExtensionService;
  private final GeneratorManager myGeneratorManager;
  private final RowManagerInternals myRowManager;

  public SQuerySkeletonFactoryFacade(
      ExtensionService extensionService,
      GeneratorManager generatorManager,
      RowManagerInternals rowManager) {
    myExtensionService = extensionService;
    myGeneratorManager = generatorManager;
    myRowManager = rowManager;
  }

  @NotNull
  public ForestSource parseQuery(@NotNull ForestSpec.SQuery sQuery) throws StructureException {
    ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
    // Zero means no known generator, which sends the query down the factory path.
    long generatorId = getKnownQueryGenerator(sQuery);
    if (generatorId != 0) builder.nextRow(CoreIdentities.generator(generatorId));
    else {
      SQuerySkeletonFactory factory = myExtensionService.getSQuerySkeletonFactories().get(sQuery.getType());
      if (factory == null) throw StructureErrors.INVALID_PARAMETER.withMessage("'" + sQuery.getType() + "' sQuery type is not supported");
      factory.createSkeleton(sQuery.getQuery(), builder);
    }
    // Created as transient so the fragment's rows become transient rows; the Add uses zero for
    // under, after and before.
    SimpleForestSource skeleton = new SimpleForestSource(myRowManager, true);
    skeleton.apply(new ForestAction.Add(builder.build(), 0, 0, 0));
    // Wrapping snapshots the skeleton's current forest, so the returned source does not follow
    // later changes.
    return new ImmutableForestSource(skeleton);
  }

  private long getKnownQueryGenerator(@NotNull ForestSpec.SQuery sQuery) throws StructureException {
    String type = sQuery.getType();
    String query = sQuery.getQuery();
    // Example: type "cql" with isShowRecent picks the recent-pages module; an unlisted type yields
    // null and thus zero.
    String moduleKey = sQuery.isShowRecent() ? MODULE_KEYS_FOR_RECENT.get(type) : MODULE_KEYS.get(type);
    if (moduleKey == null) return 0;
    Map<String,Object> genParams = new HashMap<>();
    // The query text goes in under a key equal to its type, e.g. "jql" mapped to the query,
    // alongside a limit of 1000.
    genParams.put(type, query);
    genParams.put("limit", 1000);
    return myGeneratorManager.createTransientGenerator(moduleKey, genParams);
  }
}
