package com.almworks.jira.structure.icons;

/**
 * Avatar markup of users for printing, with a larger image that prints sharply.
 */
public class UserPrintableIconCache extends UserIconCache {
  @Override
  protected String getAvatarSize() {
    return "small";
  }
}
