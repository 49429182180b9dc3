/*
 * Resolves an issue constant from the id in a stored effect through the lookup function given at
 * construction. When the lookup finds nothing, it reports the given i18n key together with the id.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.IssueConstant;

import java.util.function.Function;

/**
 * An issue constant (status, resolution, ...) given by its id. A missing value resolves to null; an
 * unknown id is an error.
 */
public class IssueConstantParameter<T extends IssueConstant> extends AbstractParameter<T> {
  private final String myErrorI18nKey;
  private final Function<String, T> myLookup;

  public IssueConstantParameter(String key, String errorI18nKey, Function<String, T> lookup) {
    super(key);
    myErrorI18nKey = errorI18nKey;
    myLookup = lookup;
  }

  @Override
  public Response<T> resolve(StoredEffect effect) {
    String id = getSingleParameter(effect);
    if (id == null) return Response.value(null);
    T constant = myLookup.apply(id);
    // The lookup result decides the outcome: null is an error naming the id, and anything else is
    // the value.
    return constant == null ? Response.error(myErrorI18nKey, id) : Response.value(constant);
  }

  @Override
  public String describe(T value, StoredEffect effect, ResolvedParameters rp) {
    // Shows the translated name, or the raw id when no constant resolved; that id is null if none
    // was given.
    return value == null ? getSingleParameter(effect) : value.getNameTranslation();
  }
}
