/*
 * Result of applying forest actions. It carries the count of successful actions, an update error,
 * forest updates, old and new row ids, effect batches, undo effect ids, problems and extension
 * data.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.effect.RestEffectBatch;
import com.almworks.structure.commons.rest.RestForestUpdate;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestUpdateResponse {
  @XmlElement public int successfulActions;
  @XmlElement public RestUpdateError updateError;
  @XmlElement public List<RestForestUpdate> forestUpdates;
  /**
   * A raw Map, untyped in both keys and values, as in RestUpdateItemResponse.
   */
  @XmlElement public Map itemTypes;
  @XmlElement public List<Long> oldRowIds;
  @XmlElement public List<Long> newRowIds;
  @XmlElement public List<RestEffectBatch> effects;
  @XmlElement public List<Long> undoEffects;
  @XmlElement public List<RestEffectProblem> problems;
  @XmlElement public Map<String, Object> extensionData;
}
