/*
 * Tells an effect provider which field it changes: either a fixed system field, looked up by id
 * through the field manager, or a custom field of one type chosen per effect. In the custom case
 * the descriptor owns a parameter, and init registers it on the provider. The provider's parameter
 * resolution then fills it before resolveField or resolveCustomField reads it back from the
 * resolved parameters. getFieldId falls back to the system id when no field resolves.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.effectprovider.parameter.AbstractParameter;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;

import org.jetbrains.annotations.Nullable;

/**
 * The field an effect provider changes: a system field given by its id, or a custom field of one
 * type given by the effect's "customField" parameter.
 */
public class FieldTypeDescriptor {
  private final FieldManager myFieldManager;
  @Nullable
  private final String mySystemFieldId;
  @Nullable
  private final EffectProviderParameter<CustomField> myFieldParameter;

  FieldTypeDescriptor(FieldManager fieldManager, String systemFieldId) {
    myFieldManager = fieldManager;
    mySystemFieldId = systemFieldId;
    myFieldParameter = null;
  }

  FieldTypeDescriptor(FieldManager fieldManager, CustomFieldManager customFieldManager, Class<? extends CustomFieldType> type) {
    myFieldManager = fieldManager;
    mySystemFieldId = null;
    myFieldParameter = new CustomFieldParameter(customFieldManager, type);
  }

  /**
   * Adds the field parameter, if any, to the provider's parameters.
   */
  public void init(UpdateIssueEffectProvider provider) {
    if (myFieldParameter != null) provider.addParameter(myFieldParameter);
  }

  public boolean isCustomField() {
    return myFieldParameter != null;
  }

  @Nullable
  public EffectProviderParameter<CustomField> getFieldParameter() {
    return myFieldParameter;
  }

  @Nullable
  public Field resolveField(ResolvedParameters rp) {
    return myFieldParameter != null ? rp.get(myFieldParameter) : myFieldManager.getField(mySystemFieldId);
  }

  @Nullable
  public CustomField resolveCustomField(ResolvedParameters rp) {
    return myFieldParameter == null ? null : rp.get(myFieldParameter);
  }

  @Nullable
  public String getFieldId(ResolvedParameters rp) {
    Field field = resolveField(rp);
    // For a custom-field descriptor whose field failed to resolve, mySystemFieldId is null, so the
    // id returned is null as well.
    return field == null ? mySystemFieldId : field.getId();
  }

  private static class CustomFieldParameter extends AbstractParameter<CustomField> {
    private final CustomFieldManager myCustomFieldManager;
    private final Class<? extends CustomFieldType> myType;

    CustomFieldParameter(CustomFieldManager customFieldManager, Class<? extends CustomFieldType> type) {
      super("customField");
      myCustomFieldManager = customFieldManager;
      myType = type;
    }

    @Override
    public Response<CustomField> resolve(StoredEffect effect) {
      String id = getSingleParameter(effect);
      if (id == null) return Response.error("s.ext.effect.error.no-field");
      CustomField field = null;
      try {
        // The number is taken after the last underscore, so both "customfield_10010" and "10010"
        // give 10010. With no underscore, lastIndexOf gives -1 and the whole string is parsed. Any
        // non-numeric rest throws and leaves field null.
        field = myCustomFieldManager.getCustomFieldObject(Long.valueOf(id.substring(id.lastIndexOf('_') + 1)));
      } catch (NumberFormatException ignored) {
      }
      // An id that doesn't parse, names no custom field, or names a custom field of another type
      // all end in the same bad-field error, which carries the raw id.
      if (field == null || !myType.isInstance(field.getCustomFieldType())) {
        return Response.error("s.ext.effect.error.bad-field", id);
      }
      return Response.value(field);
    }

    @Override
    public String describe(CustomField value, StoredEffect effect, ResolvedParameters rp) {
      // When resolution failed there is no field object, so the raw id from the effect is shown
      // instead of a name.
      return value == null ? getSingleParameter(effect) : value.getName();
    }
  }
}
