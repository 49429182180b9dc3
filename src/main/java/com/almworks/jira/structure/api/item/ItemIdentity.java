package com.almworks.jira.structure.api.item;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.text.ParseException;

/**
 * Identity of an item: the item type key and either a long or a string id within that type.
 * The string form is {@code type/id} for long ids and {@code type/(id)} for string ids.
 */
public abstract class ItemIdentity {
  @NotNull
  protected final String myItemType;

  private ItemIdentity(@NotNull String itemType) {
    if (itemType.isEmpty() || itemType.indexOf('/') >= 0) {
      throw new IllegalArgumentException("bad item type: " + itemType);
    }
    myItemType = itemType;
  }

  @NotNull
  public static ItemIdentity longId(@NotNull String itemType, long id) {
    return new LongIdentity(itemType, id);
  }

  @NotNull
  public static ItemIdentity stringId(@NotNull String itemType, @NotNull String id) {
    return new StringIdentity(itemType, id);
  }

  /**
   * Parses the string form produced by {@link #toString()}.
   */
  @NotNull
  public static ItemIdentity parse(@Nullable String s) throws ParseException {
    if (s == null) throw new ParseException("null item identity", 0);
    int slash = s.indexOf('/');
    if (slash <= 0 || slash == s.length() - 1) throw new ParseException("bad item identity: " + s, Math.max(slash, 0));
    String type = s.substring(0, slash);
    String id = s.substring(slash + 1);
    if (id.length() >= 2 && id.charAt(0) == '(' && id.charAt(id.length() - 1) == ')') {
      return stringId(type, id.substring(1, id.length() - 1));
    }
    try {
      return longId(type, Long.parseLong(id));
    } catch (NumberFormatException e) {
      throw new ParseException("bad item id: " + s, slash + 1);
    }
  }

  @NotNull
  public String getItemType() {
    return myItemType;
  }

  public boolean isLongId() {
    return false;
  }

  public boolean isStringId() {
    return false;
  }

  /**
   * @return the long id, or 0 if this identity has a string id
   */
  public long getLongId() {
    return 0;
  }

  /**
   * @return the string id, or null if this identity has a long id
   */
  public String getStringId() {
    return null;
  }

  /**
   * @return the string form with the core type prefix left out, for logs
   */
  @NotNull
  public String toSimplifiedString() {
    return CoreItemTypes.simplifyType(toString());
  }

  private static final class LongIdentity extends ItemIdentity {
    private final long myId;

    LongIdentity(String itemType, long id) {
      super(itemType);
      myId = id;
    }

    @Override
    public boolean isLongId() {
      return true;
    }

    @Override
    public long getLongId() {
      return myId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof LongIdentity)) return false;
      LongIdentity that = (LongIdentity) o;
      return myId == that.myId && myItemType.equals(that.myItemType);
    }

    @Override
    public int hashCode() {
      return myItemType.hashCode() * 31 + Long.hashCode(myId);
    }

    @Override
    public String toString() {
      return myItemType + '/' + myId;
    }
  }

  private static final class StringIdentity extends ItemIdentity {
    @NotNull
    private final String myId;

    StringIdentity(String itemType, @NotNull String id) {
      super(itemType);
      myId = id;
    }

    @Override
    public boolean isStringId() {
      return true;
    }

    @Override
    public String getStringId() {
      return myId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof StringIdentity)) return false;
      StringIdentity that = (StringIdentity) o;
      return myId.equals(that.myId) && myItemType.equals(that.myItemType);
    }

    @Override
    public int hashCode() {
      return myItemType.hashCode() * 31 + myId.hashCode();
    }

    @Override
    public String toString() {
      return myItemType + "/(" + myId + ')';
    }
  }
}
