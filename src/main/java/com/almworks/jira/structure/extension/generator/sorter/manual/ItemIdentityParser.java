/*
 * Turns text item ids into ItemIdentity values. Text without a slash is an issue ID. Otherwise the
 * part before the first slash is a numeric type id that the registry maps to a type key, and the
 * rest is either a long id or, inside parentheses, a URL-encoded string id. Text that cannot be
 * read is logged and gives null rather than an exception, and getParseFunction offers the same
 * parsing as a Guava Function.
 */
package com.almworks.jira.structure.extension.generator.sorter.manual;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTypeNotFoundException;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads item ids written by {@link com.almworks.structure.commons.rest.ItemSerializer}: an issue as
 * its ID, another item as {@code typeId/id} or {@code typeId/(url-encoded id)}.
 */
class ItemIdentityParser {
  private static final Logger logger = LoggerFactory.getLogger(ItemIdentityParser.class);

  /**
   * Maps the number before the slash to a type key; a number it does not know ends the parse with
   * null.
   */
  private final ItemTypeRegistry myTypeRegistry;

  public ItemIdentityParser(ItemTypeRegistry typeRegistry) {
    myTypeRegistry = typeRegistry;
  }

  /**
   * @return the item id, or null if the text cannot be read
   */
  @Nullable
  public ItemIdentity parseItemId(@NotNull String s) {
    try {
      int slash = s.indexOf('/');
      // No slash means the whole text is an issue ID, e.g. "10200"; non-numeric text throws
      // NumberFormatException and gives null.
      if (slash < 0) return CoreIdentities.issue(Long.parseLong(s));
      String itemType = myTypeRegistry.getTypeKey(Integer.parseInt(s.substring(0, slash)));
      // Only the first slash splits the text, so any further slashes stay in the id part.
      String id = s.substring(slash + 1);
      if (id.length() >= 2 && id.startsWith("(") && id.endsWith(")")) {
        // For "5/(my%20id)" the parentheses are stripped and the inside is decoded as a string id
        // of type 5.
        return ItemIdentity.stringId(itemType, StructureUtil.decodeURL(id.substring(1, id.length() - 1)));
      }
      // Otherwise the id must be a long, e.g. "5/42"; "5/" or "5/abc" throws
      // NumberFormatException.
      return ItemIdentity.longId(itemType, Long.parseLong(id));
    } catch (NumberFormatException | ItemTypeNotFoundException e) {
      logger.warn("cannot parse item id " + s + ": " + e);
      return null;
    }
  }

  @NotNull
  public Function<String, ItemIdentity> getParseFunction() {
    return this::parseItemId;
  }
}
