/*
 * Carries a message key plus the arguments to fill it with. Jackson builds instances from the
 * "i18nKey" and "arguments" properties. Equality, hashing and toString look at the arguments
 * element by element, not at array identity.
 */
package com.almworks.jira.structure.api.util;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;
import java.util.Objects;

/**
 * An i18n key with its arguments, to be turned into text in the reader's locale.
 */
public class I18nText {
  @NotNull
  private final String myI18nKey;
  @NotNull
  private final Object[] myArguments;

  @JsonCreator
  public I18nText(@JsonProperty("i18nKey") @NotNull String i18nKey, @JsonProperty("arguments") Object... arguments) {
    myI18nKey = i18nKey;
    // A missing "arguments" property or an explicit null array becomes an empty array, so the
    // getter and equals, hashCode and toString never meet null.
    myArguments = arguments == null ? new Object[0] : arguments;
  }

  @NotNull
  public String getI18nKey() {
    return myI18nKey;
  }

  @NotNull
  public Object[] getArguments() {
    return myArguments;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    I18nText that = (I18nText) o;
    // Two texts with distinct but equal-element argument arrays are equal; an argument that is
    // itself an array still compares by identity.
    return myI18nKey.equals(that.myI18nKey) && Arrays.equals(myArguments, that.myArguments);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myI18nKey, Arrays.hashCode(myArguments));
  }

  @Override
  public String toString() {
    return myI18nKey + Arrays.toString(myArguments);
  }
}
