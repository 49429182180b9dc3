/*
 * Static helpers that fill the parameter map for e-mails about a sync instance. The class cannot
 * be instantiated.
 */
package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.StructureUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SyncMails {
  private static final Logger log = LoggerFactory.getLogger(SyncMails.class);

  private SyncMails() {
  }

  /**
   * The caller chooses every key. The map is filled with the instance, its configuration
   * description and details, the owner user resolved from the user key, and the structure. When
   * the synchronizer is unavailable, a warning is logged, nothing is put into the map, and false
   * is returned.
   */
  public static boolean addInstanceParams(SyncInstance instance, Structure structure, String instanceParam, String descriptionParam, String detailsParam, String ownerParam, String structureParam, Map<String, Object> params) {
    StructureSynchronizer synchronizer = instance.getSynchronizer();
    if (synchronizer != null) {
      Object parameters = instance.getParameters();
      params.put(instanceParam, instance);
      params.put(descriptionParam, synchronizer.getConfigDescription(parameters));
      params.put(detailsParam, synchronizer.getConfigDescriptionDetails(parameters));
      params.put(ownerParam, StructureUtil.getUserByKey(instance.getUserKey()));
      params.put(structureParam, structure);
      return true;
    }
    log.warn("Cannot send e-mail: synchronizer {} for sync instance #{} is not available", instance.getSynchronizerModuleKey(), instance.getId());
    return false;
  }
}
