/*
 * Reports subscribed attribute values between two versions. For each attribute it gives values
 * keyed by row id and a list of outdated rows, plus inaccessible rows, a request-wide error and
 * per-attribute errors.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.rest.RestVersion;
import com.almworks.structure.commons.rest.RestStructureError;

import java.util.List;
import java.util.Map;

public class RestSubscriptionUpdate {
  public Long id;
  public boolean full;
  public RestVersion fromVersion;
  public RestVersion version;
  public List<AttributeData> data;
  public List<Long> inaccessibleRows;
  public RestStructureError error;
  public List<AttributeError> attributeErrors;
  public Boolean stillLoading;

  /**
   * One attribute's values, keyed by row id, together with the ids of rows whose values are
   * outdated.
   */
  public static class AttributeData {
    public RestAttributeSpec attribute;
    public Map<Long, Object> values;
    public List<Long> outdated;
  }

  public static class AttributeError {
    public RestAttributeSpec attribute;
    public RestStructureError error;
  }
}
