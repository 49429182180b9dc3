/*
 * Reports whether the feature is enabled; the boxed Boolean can be null.
 */
package com.almworks.cfd.rest.data;

public class RestCFDFeatureStatus {
  public Boolean enabled;
}
