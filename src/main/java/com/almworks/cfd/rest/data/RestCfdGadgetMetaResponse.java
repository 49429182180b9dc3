/*
 * Response payload for the gadget: the logged-in user, the scope and training structures, the team
 * attribute name, and any errors, each of which may be null.
 */
package com.almworks.cfd.rest.data;

import com.almworks.structure.commons.rest.data.RestStructure;
import com.almworks.structure.commons.rest.data.RestUser;
import com.almworks.structure.commons.rest.util.ErrorCollection;

import org.jetbrains.annotations.Nullable;

public class RestCfdGadgetMetaResponse {
  @Nullable
  public RestUser loggedInUser;

  @Nullable
  public RestStructure scopeStructure;

  @Nullable
  public RestStructure trainingStructure;

  @Nullable
  public String teamAttributeName;

  @Nullable
  public ErrorCollection errors;
}
