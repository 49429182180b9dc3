/*
 * Reads a text parameter from a stored effect as it is, without trimming. A missing key resolves
 * to a null value, never to an error.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.util.Response;

public class TextParameter extends AbstractParameter<String> {
  public TextParameter(String key) {
    super(key);
  }

  @Override
  public Response<String> resolve(StoredEffect effect) {
    return Response.value(getSingleParameter(effect));
  }
}
