package com.almworks.jira.structure.util;

import com.atlassian.jira.util.I18nHelper;
import org.dom4j.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.text.MessageFormat;

/**
 * A text from a module descriptor: an element such as {@code <label key="i18n.key">Default</label>}.
 * The i18n key goes first; the element's own text is used when there is no key.
 */
public class ResourcedText {
  private static final ResourcedText NONE = new ResourcedText(null, null);

  @Nullable
  private final String myKey;
  @Nullable
  private final String myText;

  private ResourcedText(@Nullable String key, @Nullable String text) {
    myKey = key;
    myText = text;
  }

  /**
   * @return the text of the child element with that name; with no such element the text is null
   */
  @NotNull
  public static ResourcedText configuredText(@NotNull Element element, @NotNull String name) {
    Element child = element.element(name);
    if (child == null) return NONE;
    String key = child.attributeValue("key");
    String text = child.getTextTrim();
    return new ResourcedText(key == null || key.isEmpty() ? null : key, text == null || text.isEmpty() ? null : text);
  }

  /**
   * @return the text with the parameters put in for {0}, {1}...; null if nothing is configured
   */
  @Nullable
  public String getText(@NotNull I18nHelper i18n, String... params) {
    if (myKey != null) return i18n.getText(myKey, (Object[]) params);
    if (myText == null) return null;
    return params.length == 0 ? myText : MessageFormat.format(myText, (Object[]) params);
  }
}
