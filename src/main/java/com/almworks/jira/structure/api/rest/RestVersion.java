/*
 * Carries a DataVersion over REST as its signature and version number. fromModel and toModel copy
 * both fields, so a round trip gives an equal version.
 */
package com.almworks.jira.structure.api.rest;

import com.almworks.jira.structure.api.pull.DataVersion;
import org.jetbrains.annotations.NotNull;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * REST form of a data version.
 */
@XmlRootElement
public class RestVersion {
  @XmlElement public int signature;
  @XmlElement public int version;

  @NotNull
  public static RestVersion fromModel(@NotNull DataVersion version) {
    RestVersion r = new RestVersion();
    r.signature = version.getSignature();
    r.version = version.getVersion();
    return r;
  }

  @NotNull
  public DataVersion toModel() {
    return new DataVersion(signature, version);
  }

  @Override
  public String toString() {
    // Prints the signature in decimal, while DataVersion prints it as eight hex digits.
    return signature + ":" + version;
  }
}
