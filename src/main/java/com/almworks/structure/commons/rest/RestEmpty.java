/*
 * Gives resources one shared, stateless body that serializes with no fields.
 */
package com.almworks.structure.commons.rest;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An empty JSON object.
 */
@XmlRootElement
public class RestEmpty {
  public static final RestEmpty EMPTY = new RestEmpty();
}
