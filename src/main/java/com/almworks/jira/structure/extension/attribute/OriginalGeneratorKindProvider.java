/*
 * Registers one loader for GENERATOR_TYPE_SPEC. For each row it reads the forest generation
 * metadata, takes the first entry of the row's provenance as the row of the generator that made
 * it, and maps that generator's driver class to a one-letter code. Any step that finds nothing
 * leaves the result null.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractSingleRowAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.attribute.SystemAttributeLoaderContext;
import com.almworks.jira.structure.forest.gfs.ExtenderDriver;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.forest.gfs.GrouperDriver;
import com.almworks.jira.structure.forest.gfs.InserterDriver;
import com.almworks.jira.structure.forest.gfs.SorterDriver;

import org.jetbrains.annotations.Nullable;

/**
 * Returns the kind of the generator that created the row: inserter, grouper, sorter, or extender.
 *
 * @see ForestGenerationMeta
 */
public class OriginalGeneratorKindProvider extends SimpleAttributeProvider {
  /**
   * One-letter codes returned by the loader, one per driver class checked in loadValue.
   */
  public final static String EXTENDER_GENERATOR = "e";
  public final static String GROUPER_GENERATOR = "g";
  public final static String INSERTER_GENERATOR = "i";
  public final static String SORTER_GENERATOR = "s";
  public final static AttributeSpec<String> GENERATOR_TYPE_SPEC = new AttributeSpec<>("original-generator-kind", ValueFormat.TEXT);

  public OriginalGeneratorKindProvider(RowManager rowManager) {
    registerLoader(new OriginalGeneratorKindLoader(rowManager));
  }

  private static class OriginalGeneratorKindLoader extends AbstractSingleRowAttributeLoader<String> {
    private final RowManager myRowManager;

    public OriginalGeneratorKindLoader(RowManager rowManager) {
      super(GENERATOR_TYPE_SPEC);
      myRowManager = rowManager;
    }

    @Nullable
    public AttributeValue<String> loadValue(StructureRow row, SingleRowAttributeContext context) {
      String result = null;
      // The cast requires the context to be a SystemAttributeLoaderContext; the metadata can still
      // be null, for example when it is not available for this forest.
      ForestGenerationMeta meta = ((SystemAttributeLoaderContext) context).getForestGenerationMeta();
      if (meta != null) {
        LongList provenance = meta.getProvenance(row.getRowId());
        // An empty provenance means no generator is recorded for this row.
        if (provenance.size() > 0) {
          // Only the first provenance entry is used as the creating generator's row id.
          long creatorId = provenance.get(0);
          // A creator id of 0 is treated as no creator.
          if (creatorId != 0) {
            StructureRow generatorRow = myRowManager.getRow(creatorId);
            // A driver that is none of the four checked classes leaves the result null.
            GeneratorDriver driver = generatorRow.getItem(GeneratorDriver.class);
            if (driver instanceof ExtenderDriver) {
              result = EXTENDER_GENERATOR;
            } else if (driver instanceof GrouperDriver) {
              result = GROUPER_GENERATOR;
            } else if (driver instanceof InserterDriver) {
              result = INSERTER_GENERATOR;
            } else if (driver instanceof SorterDriver) {
              result = SORTER_GENERATOR;
            }
          }
        }
      }
      // Every failed check above reaches this line with a null result, and ofNullable is given
      // that null.
      return AttributeValue.ofNullable(result);
    }
  }
}
