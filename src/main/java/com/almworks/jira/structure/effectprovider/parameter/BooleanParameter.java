/*
 * Reads a flag from a stored effect: only the text "true", in any letter case, gives true, so an
 * absent or any other value gives false.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.util.Response;

/**
 * A missing value means false.
 */
public class BooleanParameter extends AbstractParameter<Boolean> {
  public BooleanParameter(String key) {
    super(key);
  }

  @Override
  public Response<Boolean> resolve(StoredEffect effect) {
    return Response.value(Boolean.parseBoolean(getSingleParameter(effect)));
  }
}
