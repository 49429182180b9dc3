package com.almworks.jira.structure.api.error;

import com.almworks.jira.structure.api.i18n.JiraI18n;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.I18nText;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A checked exception that carries a {@link StructureError}, the structure, item and row it is
 * about, and a message: either plain text or an i18n key with arguments, translated on request.
 */
public class StructureException extends Exception {
  @NotNull
  private final StructureError myError;
  @Nullable
  private final Long myStructure;
  @Nullable
  private final ItemIdentity myItem;
  private final long myRow;
  @Nullable
  private final String myMessage;
  @Nullable
  private final String myMessageKey;
  @Nullable
  private final Object[] myMessageArguments;

  public StructureException(@NotNull StructureError error, @Nullable String message) {
    this(error, null, null, message, null);
  }

  public StructureException(@NotNull StructureError error, @Nullable Long structure, @Nullable Long row,
    @Nullable String message, @Nullable Throwable cause)
  {
    this(error, structure, null, row == null ? 0 : row, message, null, null, cause);
  }

  /**
   * An exception whose message is the i18n key with the arguments.
   */
  protected StructureException(@NotNull StructureError error, @NotNull String messageKey, @Nullable Object[] messageArguments,
    @Nullable Throwable cause)
  {
    this(error, null, null, 0, null, messageKey, messageArguments, cause);
  }

  private StructureException(@NotNull StructureError error, @Nullable Long structure, @Nullable ItemIdentity item,
    long row, @Nullable String message, @Nullable String messageKey, @Nullable Object[] messageArguments,
    @Nullable Throwable cause)
  {
    super(cause);
    myError = error;
    myStructure = structure;
    myItem = item;
    myRow = row;
    myMessage = message;
    myMessageKey = messageKey;
    myMessageArguments = messageArguments;
  }

  @NotNull
  public StructureError getError() {
    return myError;
  }

  @Nullable
  public Long getStructure() {
    return myStructure;
  }

  @Nullable
  public ItemIdentity getItem() {
    return myItem;
  }

  /**
   * @return the row the error is about, or 0
   */
  public long getRow() {
    return myRow;
  }

  @Override
  public String getMessage() {
    StringBuilder r = new StringBuilder().append(myError);
    if (myStructure != null) r.append(" structure ").append(myStructure);
    if (myItem != null) r.append(" item ").append(myItem);
    if (myRow != 0) r.append(" row ").append(myRow);
    String text = getProblemText();
    if (text != null) r.append(": ").append(text);
    else if (getCause() != null) r.append(": ").append(getCause());
    return r.toString();
  }

  /**
   * The message in the current user's locale.
   */
  @Override
  public String getLocalizedMessage() {
    return myMessageKey == null ? getPlainMessage() : getText(JiraI18n.forCurrentUser());
  }

  public String getLocalizedMessage(@Nullable ApplicationUser user) {
    return myMessageKey == null ? getPlainMessage() : getText(JiraI18n.forUser(user));
  }

  /**
   * @return the message as an i18n text; a plain message becomes a text whose key is the message
   * itself, which the host shows as it is
   */
  @NotNull
  public I18nText asI18nText() {
    return myMessageKey == null ? new I18nText(getPlainMessage()) : new I18nText(myMessageKey, myMessageArguments);
  }

  private String getPlainMessage() {
    return myMessage != null ? myMessage : getMessage();
  }

  private String getText(JiraI18n i18n) {
    return i18n.getText(myMessageKey, myMessageArguments == null ? new Object[0] : myMessageArguments);
  }

  @Nullable
  private String getProblemText() {
    if (myMessage != null || myMessageKey == null) return myMessage;
    StringBuilder r = new StringBuilder(myMessageKey);
    if (myMessageArguments != null && myMessageArguments.length > 0) {
      r.append(' ').append(Arrays.toString(myMessageArguments));
    }
    return r.toString();
  }

  /**
   * Collects the context of an error; the with... methods create the exception.
   */
  public static class Builder {
    @NotNull
    private final StructureError myError;
    private Long myStructure;
    private ItemIdentity myItem;

    public Builder(@NotNull StructureError error) {
      myError = error;
    }

    @NotNull
    public Builder forStructure(@Nullable Long structureId) {
      myStructure = structureId;
      return this;
    }

    @NotNull
    public Builder forItem(@Nullable ItemIdentity itemId) {
      myItem = itemId;
      return this;
    }

    @NotNull
    public StructureException withMessage(@Nullable String message) {
      return new StructureException(myError, myStructure, myItem, 0, message, null, null, null);
    }

    @NotNull
    public StructureException withLocalizedMessage(@NotNull String messageKey, Object... arguments) {
      return new StructureException(myError, myStructure, myItem, 0, null, messageKey, arguments, null);
    }
  }
}
