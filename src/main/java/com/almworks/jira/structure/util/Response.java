package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.util.I18nText;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Function;

/**
 * Either a value (which may be null) or an error text for the user.
 */
public final class Response<T> {
  private final T myValue;
  private final I18nText myError;

  private Response(T value, I18nText error) {
    myValue = value;
    myError = error;
  }

  @NotNull
  public static <T> Response<T> value(@Nullable T value) {
    return new Response<>(value, null);
  }

  @NotNull
  public static <T> Response<T> error(@NotNull I18nText error) {
    return new Response<>(null, error);
  }

  @NotNull
  public static <T> Response<T> error(@NotNull String i18nKey, Object... arguments) {
    return error(new I18nText(i18nKey, arguments));
  }

  public boolean isError() {
    return myError != null;
  }

  /**
   * @return the error, null if this is a value
   */
  public I18nText getError() {
    return myError;
  }

  /**
   * @return the value, null if this is an error
   */
  public T getValue() {
    return myValue;
  }

  /**
   * The value passed through f; an error stays as it is.
   */
  @NotNull
  public <R> Response<R> map(@NotNull Function<? super T, ? extends R> f) {
    return isError() ? error(myError) : value(f.apply(myValue));
  }

  @Override
  public String toString() {
    return isError() ? "error:" + myError : "value:" + myValue;
  }
}
