/*
 * Holds a field together with a typed value and moves that value between its editor, serialized
 * and validated forms. Every conversion is handed to the field's type. fromEditorValue builds an
 * update from editor input. validate first checks that the config allows editing the field, then
 * runs the type's validation, then serializes the validated value.
 */
package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.api.i18n.JiraI18n;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldType;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.util.ErrorCollection;

/**
 * Incapsulates update on Structure Field.
 *
 * <p> Has functionality to convert values between update- and persistence-compatible representations.
 */
public class StructureFieldUpdate<T> {
  private final StructureField<T> myField;
  private final T myValue;

  public StructureFieldUpdate(StructureField<T> field, T value) {
    myField = field;
    myValue = value;
  }

  public static <T> StructureFieldUpdate<T> fromEditorValue(
    Object editorValue, StructureField<T> field, ErrorCollection errors)
  {
    // Parsing is left to the field's type. On error, the message is translated into the current
    // user's locale and recorded under the field id.
    Response<T> response = field.getType().parseEditorValue(editorValue, field);
    if (response.isError()) {
      errors.addError(field.getId(), StructureUtil.getTextInCurrentUserLocale(response.getError()));
      // Callers must check for null, which means parsing failed and the reason is in errors.
      return null;
    }
    return new StructureFieldUpdate<>(field, response.getValue());
  }

  public Object getEditorValue() {
    return myField.getType().getEditorValue(myValue);
  }

  public T getValue() {
    return myValue;
  }

  public StructureField<T> getField() {
    return myField;
  }

  /**
   * @return Serialized value.
   */
  public String serialize() {
    return myField.getType().serializeValue(myValue);
  }

  public Response<String> validate(StructureFieldConfig config) {
    // Editability is checked before type validation, so a non-editable field reports only this
    // error. Its name is given in the current user's locale.
    if (!config.isFieldEditable(myField)) {
      return Response.error(
        "s.ext.type.memo.error.uneditable-field",
        myField.getNameTranslation(JiraI18n.forCurrentUser().getLocale()));
    }
    StructureFieldType<T> type = myField.getType();
    // The validated value is passed through serializeValue, so a successful Response carries the
    // string form rather than the typed value.
    return type.validateWithConfig(myValue, myField, config)
      .map(type::serializeValue);
  }
}
