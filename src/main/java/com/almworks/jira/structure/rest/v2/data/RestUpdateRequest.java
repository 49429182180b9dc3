/*
 * Request to apply a list of actions to the forest identified by spec at the given version, on top
 * of the inherited extensible request fields.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.rest.RestVersion;
import com.almworks.jira.structure.rest2g.data.RestExtensibleRequest;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestUpdateRequest extends RestExtensibleRequest {
  @XmlElement public RestForestSpec spec;
  @XmlElement public RestVersion version;
  @XmlElement public List<RestAction> actions;
}
