package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.I18nText;
import com.atlassian.jira.issue.Issue;

import java.text.ParseException;

import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;

/**
 * A text whose arguments name items; the items are put in as text only when the text is shown,
 * so that it shows them as they are then. An argument names an item by the text form of its
 * identity.
 */
public class I18nTextUnresolved extends I18nText {
  public I18nTextUnresolved(@JsonProperty("i18nKey") @NotNull String i18nKey, @JsonProperty("arguments") Object... arguments) {
    super(i18nKey, arguments);
  }

  /**
   * @return the text with each item argument replaced by the item's text (an issue by its key);
   * arguments that name no item that can be found stay as they are
   */
  @NotNull
  public I18nText resolve(@NotNull ItemResolver resolver) {
    Object[] arguments = getArguments().clone();
    for (int i = 0; i < arguments.length; i++) {
      ItemIdentity itemId = parse(arguments[i]);
      Object item = itemId == null ? null : resolver.resolveUnchecked(itemId);
      if (item != null) arguments[i] = item instanceof Issue ? ((Issue) item).getKey() : item.toString();
    }
    return new I18nText(getI18nKey(), arguments);
  }

  private static ItemIdentity parse(Object argument) {
    if (argument instanceof ItemIdentity) return (ItemIdentity) argument;
    if (!(argument instanceof String) || ((String) argument).indexOf('/') <= 0) return null;
    try {
      return ItemIdentity.parse((String) argument);
    } catch (ParseException e) {
      return null;
    }
  }
}
