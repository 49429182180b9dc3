package com.almworks.jira.structure.rest.v2.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An effect of an effector process, previewed or applied: its text (HTML), the text of the effect
 * that undoes it, the items it touches. Previews have no undo and no timestamp.
 */
@XmlRootElement
public class RestEffectRecord {
  @XmlElement public long processId;
  @XmlElement public int index;
  @XmlElement public String effect;
  @XmlElement public String undo;
  @XmlElement public boolean isError;
  @XmlElement public List<RestItemDescription> affectedItems;
  @XmlElement public Long timestamp;
}
