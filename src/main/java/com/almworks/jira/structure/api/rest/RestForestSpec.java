/*
 * Carries a forest spec over REST as nullable fields: either a structure id or a query type with
 * its query, plus display flags. toString lists only the fields that are set.
 */
package com.almworks.jira.structure.api.rest;

import org.jetbrains.annotations.Nullable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * REST form of a forest spec: a structure, or a query of a given type.
 */
@XmlRootElement
public class RestForestSpec {
  @XmlElement public Long structureId;
  @XmlElement public String sQueryType;
  @XmlElement public String sQuery;
  @XmlElement public Boolean showRecent;
  @XmlElement public Boolean title;

  @Override
  public String toString() {
    return toString(this);
  }

  public static String toString(@Nullable RestForestSpec spec) {
    if (spec == null) return "null";
    // For example, structureId 5 and title true give "{structureId=5 title=true}".
    StringBuilder r = new StringBuilder("{");
    if (spec.structureId != null) r.append("structureId=").append(spec.structureId);
    // sQuery is printed together with sQueryType, even when sQuery itself is null.
    if (spec.sQueryType != null) r.append(" sQueryType=").append(spec.sQueryType).append(" sQuery=").append(spec.sQuery);
    if (spec.showRecent != null) r.append(" showRecent=").append(spec.showRecent);
    if (spec.title != null) r.append(" title=").append(spec.title);
    return r.append('}').toString();
  }
}
