/*
 * Gathers what every forest export needs before a format writes anything. configure stores the
 * request. prepareExport then reads the latest forest, walks it in order to choose rows and builds
 * renderers for the view's columns. Subclasses then use getRows, configureColumnSafe and
 * renderCellSafe to fill their output. Attribute values are fetched lazily, per attribute, for the
 * whole row set and kept in a cache. Each fetch compares the versions it got with the forest
 * version read in prepareExport, clearing myForestUpToDate or myLoadedConsistent on a mismatch.
 */
package com.almworks.jira.structure.export;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.export.*;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.i18n.I18n;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.rest.v1.data.RestViewSpecification;
import com.almworks.jira.structure.util.PartiallyDeserialized;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.*;

/**
 * Base of the exports of a forest: picks the rows (those the user can see, expanded and passing
 * the client's filter, up to a maximum), makes a renderer for each column of the view and lets the
 * renderers fill the cells. Attribute values are loaded for all exported rows at once, when a
 * renderer first asks for an attribute.
 */
public abstract class ForestExporter<C extends ExportCell, L extends ExportColumn<C>> {
  private static final Logger logger = LoggerFactory.getLogger(ForestExporter.class);

  protected final StructurePluginHelper myPluginHelper;
  protected final StructureViewManager myViewManager;
  protected final ExtensionService myExtensionService;
  protected final StructureAttributeService myAttributeService;
  protected final IssueManager myIssueManager;
  protected final ForestService myForestService;
  protected final RowManager myRowManager;
  protected final ApplicationProperties myApplicationProperties;
  protected final ForestAccessCache myAccessCache;

  protected final ExportRenderContext myContext;
  protected final List<ExportRenderer> myRenderers = new ArrayList<>();
  protected final List<ExportRow> myRows = new ArrayList<>();
  protected ForestSpec mySpec;
  /**
   * Both flags start true and only getValues clears them, so they mean something only after
   * renderers have read attributes.
   */
  protected boolean myForestUpToDate = true;
  protected boolean myLoadedConsistent = true;

  private Long myViewId;
  private String myViewSpec;
  private String myExpand;
  private String myClientFilter;
  private DataVersion myForestVersion;
  private DataVersion myItemsVersion;
  private int myMaximumDepth;
  /**
   * Ids of the exported rows, in export order; every attribute load asks for exactly this row set.
   */
  private final LongArray myRowIds = new LongArray();
  /**
   * One loaded result per attribute, covering all exported rows.
   */
  private final Map<AttributeSpec<?>, RowValues> myValues = new HashMap<>();

  protected ForestExporter(StructurePluginHelper pluginHelper, StructureViewManager viewManager,
    ExtensionService extensionService, StructureAttributeService attributeService, IssueManager issueManager,
    ForestService forestService, RowManager rowManager, ApplicationProperties applicationProperties, ForestAccessCache accessCache)
  {
    myPluginHelper = pluginHelper;
    myViewManager = viewManager;
    myExtensionService = extensionService;
    myAttributeService = attributeService;
    myIssueManager = issueManager;
    myForestService = forestService;
    myRowManager = rowManager;
    myApplicationProperties = applicationProperties;
    myAccessCache = accessCache;
    // User and locale are captured once here. The i18n lambda asks the plugin helper for its I18n
    // on each call.
    ApplicationUser user = pluginHelper.getUser();
    Locale locale = pluginHelper.getLocale();
    I18n i18n = (key, arguments) -> pluginHelper.getI18n().getText(key, arguments);
    myContext = new ExportRenderContext() {
      public ApplicationUser getUser() {
        return user;
      }

      public Locale getLocale() {
        return locale;
      }

      public I18n getI18n() {
        return i18n;
      }
    };
  }

  protected abstract ExportFormat getExportFormat();

  protected abstract int getMaximumRows();

  /**
   * @return true if the rows under a collapsed row are left out
   */
  protected abstract boolean isSkipCollapsed();

  /**
   * @param viewId the view whose columns to export, used when no view specification (JSON) is given
   * @param expand the expanded and collapsed rows, as {@link ExpandState#parse} reads them
   * @param clientFilter if not empty, the ids of the rows the user sees, comma-separated
   */
  public void configure(@Nullable Long viewId, @Nullable String viewSpec, @NotNull ForestSpec spec, @Nullable String expand,
    @Nullable String clientFilter)
  {
    myViewId = viewId;
    myViewSpec = viewSpec;
    mySpec = spec;
    myExpand = expand;
    myClientFilter = clientFilter;
  }

  public void prepareExport() throws StructureException {
    // Only the latest forest is read. Its version is kept so that later attribute loads can tell
    // whether they saw the same forest.
    VersionedForest latest = myForestService.getForestSource(mySpec).getLatest();
    myForestVersion = latest.getVersion();
    Forest forest = latest.getForest();
    ExpandState expandState = ExpandState.parse(myExpand, 0);
    Set<Long> filter = parseFilter(myClientFilter);
    LongSet invisible = myAccessCache.getInvisibleRows(forest.getRows(), myContext.getUser());
    // Depth of the row whose subtree is being skipped; MAX_VALUE means nothing is being skipped.
    int hiddenDepth = Integer.MAX_VALUE;
    // Forest rows come in depth-first order, so a subtree is the run of following rows deeper than
    // its root. The loop also stops once the format's row maximum is reached.
    for (int i = 0; i < forest.size() && myRows.size() < getMaximumRows(); i++) {
      long row = forest.getRow(i);
      int depth = forest.getDepth(i);
      // Example: hiding a row at depth 1 skips the depth 2 and 3 rows below it. The next row at
      // depth 1 or less ends the skip and resets the mark.
      if (depth > hiddenDepth) continue;
      hiddenDepth = Integer.MAX_VALUE;
      // An invisible or filtered-out row hides its whole subtree, including descendants the filter
      // lists.
      if (invisible.contains(row) || (filter != null && !filter.contains(row))) {
        hiddenDepth = depth;
        continue;
      }
      // A collapsed row is still exported, but its descendants are skipped.
      if (isSkipCollapsed() && !expandState.isExpanded(row, depth)) hiddenDepth = depth;
      myRowIds.add(row);
      myRows.add(new Row(myRowManager.getRow(row), depth));
      myMaximumDepth = Math.max(myMaximumDepth, depth);
    }
    createRenderers(getViewSpecification());
  }

  @Nullable
  private static Set<Long> parseFilter(@Nullable String filter) {
    // A blank filter means no filtering. A non-blank filter with no valid ids gives an empty set,
    // which excludes every row.
    if (filter == null || filter.trim().isEmpty()) return null;
    Set<Long> rows = new HashSet<>();
    for (String s : filter.split(",")) {
      try {
        rows.add(Long.parseLong(s.trim()));
      } catch (NumberFormatException e) {
        // not a row id
      }
    }
    return rows;
  }

  @NotNull
  private ViewSpecification getViewSpecification() throws StructureException {
    // A JSON view specification takes precedence over the view id. If it fails to parse, the
    // failure is logged and the view id is tried next.
    if (myViewSpec != null && !myViewSpec.trim().isEmpty()) {
      try {
        return PartiallyDeserialized.deserialize(myViewSpec, RestViewSpecification.class).toSpec();
      } catch (Exception e) {
        logger.warn("bad view specification " + myViewSpec, e);
      }
    }
    if (myViewId != null && myViewId > 0) {
      return myViewManager.getView(myViewId, PermissionLevel.VIEW).getSpecification();
    }
    // With neither a specification nor a positive view id, the export has one column named "main".
    return new ViewSpecification(Collections.singletonList(new ViewSpecification.Column("main", null, null)));
  }

  /**
   * For each column the first provider that knows it gives the renderer; a provider may instead
   * give several renderers, each making a column of its own.
   */
  private void createRenderers(ViewSpecification view) {
    List<ExportRendererProvider> providers = myPluginHelper.getPluginAccessor().getEnabledModulesByClass(ExportRendererProvider.class);
    for (ViewSpecification.Column column : view.getColumns()) {
      for (ExportRendererProvider provider : providers) {
        ExportRenderer renderer;
        // A provider that throws, including class-linking errors, is logged and skipped, and the
        // next provider is tried.
        try {
          renderer = provider.getColumnRenderer(getExportFormat(), column, myContext);
        } catch (Exception | LinkageError e) {
          logger.warn(provider + " cannot export column " + column, e);
          continue;
        }
        // Called after each provider that did not throw, even one that returned a renderer, so
        // every such provider is followed by this read from the context.
        List<ExportRenderer> multiple = JiraFieldUtils.takeMultipleRenderers(myContext);
        // A single renderer takes precedence over multiple renderers from the same provider. When
        // a provider gives neither, the next provider is asked.
        if (renderer != null) {
          myRenderers.add(renderer);
          break;
        }
        if (multiple != null) {
          myRenderers.addAll(multiple);
          break;
        }
      }
    }
  }

  public List<ExportRow> getRows() {
    return myRows;
  }

  public int getMaximumDepth() {
    return myMaximumDepth;
  }

  protected void configureColumnSafe(ExportRenderer renderer, L column) {
    try {
      // Failures of one renderer, including linkage errors, are only logged, so the other columns
      // still export.
      renderer.configureColumn(column, myContext);
    } catch (Exception | LinkageError e) {
      logger.warn("cannot configure column of " + renderer, e);
    }
  }

  protected void renderCellSafe(ExportRenderer renderer, C cell, ExportRow row) {
    try {
      // A cell whose renderer fails keeps whatever the renderer set before the failure.
      renderer.renderCell(cell, row, myContext);
    } catch (Exception | LinkageError e) {
      logger.warn("cannot render row " + row.getRow().getRowId() + " with " + renderer, e);
    }
  }

  private RowValues getValues(AttributeSpec<?> attribute) {
    // The first request for an attribute loads it for all rows in myRowIds; later requests reuse
    // the cached result.
    return myValues.computeIfAbsent(attribute, a -> myAttributeService.getAttributeValues(mySpec, true, myRowIds,
      Collections.singletonList(a), meta -> {
        // The first items version seen becomes the reference. Any later load with another items
        // version marks the loaded data as inconsistent.
        if (!myForestVersion.equals(meta.getForestVersion())) myForestUpToDate = false;
        if (myItemsVersion == null) myItemsVersion = meta.getItemsVersion();
        else if (!myItemsVersion.equals(meta.getItemsVersion())) myLoadedConsistent = false;
      }));
  }

  private class Row implements ExportRow {
    private final StructureRow myRow;
    private final int myDepth;

    Row(StructureRow row, int depth) {
      myRow = row;
      myDepth = depth;
    }

    @NotNull
    public StructureRow getRow() {
      return myRow;
    }

    public int getDepth() {
      return myDepth;
    }

    @Nullable
    public <T> T get(@NotNull AttributeSpec<T> attribute) {
      // Reads this row's value out of the result loaded for all exported rows.
      return getValues(attribute).get(myRow.getRowId(), attribute);
    }
  }
}
