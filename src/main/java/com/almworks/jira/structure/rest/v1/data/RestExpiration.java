/*
 * Holds a date both as a raw timestamp and as text formatted for a locale.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.structure.commons.license.LicenseUtil;

import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestExpiration {
  @XmlElement public long timestamp;
  @XmlElement public String formatted;

  public RestExpiration() {
  }

  public RestExpiration(long date, Locale locale) {
    this.timestamp = date;
    // Formatting happens once here, so formatted reflects the locale passed in and is not
    // recomputed if timestamp changes later.
    formatted = LicenseUtil.formatDate(date, locale);
  }
}
