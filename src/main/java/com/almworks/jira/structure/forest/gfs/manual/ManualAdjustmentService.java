package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.db.ManualAdjustmentsAO;
import com.almworks.structure.commons.db.AOHelper;
import net.java.ao.DBParam;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the manual adjustments of structures, one record per structure. Adjustments work only
 * while the dark feature is on and the structure does not turn them off.
 */
public class ManualAdjustmentService {
  private static final Logger logger = LoggerFactory.getLogger(ManualAdjustmentService.class);
  private static final String DARK_FEATURE = "structure.manualAdjustments";
  private static final String STRUCTURE_PROPERTY = "manualAdjustments";

  private final AOHelper myAO;
  private final StructurePropertyService myPropertyService;

  public ManualAdjustmentService(AOHelper ao, StructurePropertyService propertyService) {
    myAO = ao;
    myPropertyService = propertyService;
  }

  public boolean isEnabled() {
    return DarkFeatures.getBoolean(DARK_FEATURE, true);
  }

  /**
   * A structure has adjustments turned on unless its property says "false".
   */
  public boolean isEnabledForStructure(long structureId) {
    return !"false".equals(myPropertyService.getString(structureId, STRUCTURE_PROPERTY, null));
  }

  /**
   * @return the structure's adjustments, or null if it has none or they cannot be read
   */
  @Nullable
  public ManualAdjustments getAdjustments(long structureId) {
    List<ManualAdjustmentsAO> records = myAO.find(ManualAdjustmentsAO.class, AOHelper.whereEq(ManualAdjustmentsAO.STRUCTURE_ID, structureId));
    if (records.isEmpty()) return null;
    ManualAdjustmentsAO record = records.get(0);
    try {
      return AdjustmentSerializer.fromJson(record.getVersion(), record.getData());
    } catch (IllegalArgumentException e) {
      logger.warn("cannot read manual adjustments of structure " + structureId + ": " + e.getMessage());
      return null;
    }
  }

  /**
   * @return the version of the structure's adjustments, 0 if it has none
   */
  public int getVersion(long structureId) {
    List<ManualAdjustmentsAO> records = myAO.find(ManualAdjustmentsAO.class, AOHelper.whereEq(ManualAdjustmentsAO.STRUCTURE_ID, structureId));
    return records.isEmpty() ? 0 : records.get(0).getVersion();
  }

  /**
   * Appends the adjustments to those of the structure, under the next version.
   */
  public synchronized void addAdjustments(long structureId, List<Adjustment> adjustments) {
    ManualAdjustments existing = getAdjustments(structureId);
    if (existing == null && getVersion(structureId) != 0) throw new IllegalStateException("cannot read manual adjustments of structure " + structureId);
    List<Adjustment> all = new ArrayList<>();
    if (existing != null) all.addAll(existing.getAdjustments());
    all.addAll(adjustments);
    ManualAdjustments updated = new ManualAdjustments(existing == null ? 1 : existing.getVersion() + 1, all);
    deleteAdjustments(structureId);
    myAO.create(ManualAdjustmentsAO.class,
      new DBParam(ManualAdjustmentsAO.STRUCTURE_ID, (int) structureId),
      new DBParam(ManualAdjustmentsAO.VERSION, updated.getVersion()),
      new DBParam(ManualAdjustmentsAO.DATA, AdjustmentSerializer.toJson(updated)));
  }

  public void deleteAdjustments(long structureId) {
    myAO.delete(ManualAdjustmentsAO.class, AOHelper.whereEq(ManualAdjustmentsAO.STRUCTURE_ID, structureId));
  }
}
