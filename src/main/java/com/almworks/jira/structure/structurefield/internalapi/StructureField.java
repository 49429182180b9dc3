package com.almworks.jira.structure.structurefield.internalapi;

import com.atlassian.annotations.PublicApi;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * T links the field to its type, so values parsed, validated and serialized by getType() stay of
 * one Java type.
 */
@PublicApi
public interface StructureField<T> {
  /**
   * Returns unique identification string for the field, which is:
   *
   * <ul>
   * <li> Field ID for custom fields;
   * <li> Predefined field ID for standard fields.
   * </ul>
   *
   * <p> This ID is used to retrieve the field from {@link StructureFieldManager}.
   */
  @NotNull String getId();

  /**
   * Returns an untranslated name of the field
   */
  @NotNull String getName();

  /**
   * Returns the name of the field translation in specified locale.
   */
  @NotNull String getNameTranslation(Locale locale);

  /**
   * Returns the type implementation responsible for all interactions with data and values
   * of this field family.
   */
  @NotNull StructureFieldType<T> getType();

  /**
   * Returns properties for this field.
   */
  @NotNull StructureFieldProperties getProperties();

  /**
   * True if field is a custom field.
   */
  boolean isCustomField();
}
