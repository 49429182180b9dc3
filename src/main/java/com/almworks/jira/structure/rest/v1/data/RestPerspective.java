/*
 * Holds a perspective id and its spec, a JSON string that is written into the output as raw JSON
 * rather than as a quoted string.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.perspective.PerspectiveBean;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.annotate.JsonRawValue;

@JsonPropertyOrder({"id", "spec"})
public class RestPerspective {
  public Long id;
  /**
   * JSON
   */
  @JsonIgnore
  public String spec;

  /**
   * Adjust 'spec' field in PerspectiveBean to avoid duplicated escaping
   */
  @JsonProperty("spec")
  public void setSpec(Object spec) {
    // The incoming spec may be any parsed JSON value; it is turned back into a JSON string so the
    // field always holds text.
    this.spec = StructureUtil.toJson(spec);
  }

  /**
   * Adjust 'spec' field in PerspectiveBean to avoid duplicated escaping
   */
  @JsonProperty("spec")
  @JsonRawValue
  public String getSpec() {
    // JsonRawValue writes the string unescaped, so spec must already be valid JSON or the output
    // is malformed.
    return spec;
  }

  public static RestPerspective fromBean(PerspectiveBean bean) {
    RestPerspective p = new RestPerspective();
    p.id = bean.getId();
    // Copies the bean's spec as is, without any conversion.
    p.spec = bean.getSpec();
    return p;
  }
}
