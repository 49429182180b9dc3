/*
 * Extends the UI settings with a default and an initial structure and four flags. The flags are
 * Booleans, so an unset flag is null and distinct from false.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.structure.commons.rest.data.RestStructure;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestUIConfig extends RestUISettings {
  @XmlElement public RestStructure defaultStructure;
  @XmlElement public RestStructure initialStructure;
  @XmlElement public Boolean userConfigurable;
  @XmlElement public Boolean projectAdmin;
  @XmlElement public Boolean issueMissingFromInitialStructure;
  @XmlElement public Boolean singleStructure;
}
