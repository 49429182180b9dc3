package com.almworks.structure.commons.rest.util;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import java.util.ArrayList;
import java.util.List;

/**
 * Messages of the errors that prevent an operation, for the client.
 */
@XmlRootElement
public class ErrorCollection {
  @XmlElement public List<String> errorMessages = new ArrayList<>();
}
