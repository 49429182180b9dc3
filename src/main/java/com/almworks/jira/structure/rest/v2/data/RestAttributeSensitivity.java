package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestAttributeSpec;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The attribute sensitivity settings: the mode by its code and the attributes taken as not sensitive.
 */
@XmlRootElement
public class RestAttributeSensitivity {
  @XmlElement public String sensitivityMode;
  @XmlElement public List<RestAttributeSpec> nonSensitiveAttributeSpecs;
}
