// Stand-in for the activity streams SPI: the filters every stream provider gets.
package com.atlassian.streams.spi;

public enum StandardStreamsFilterOption {
  PROJECT_KEY("key"),
  ISSUE_KEY("issue-key"),
  USER("user"),
  UPDATE_DATE("update-date"),
  ACTIVITY("activity");

  private final String myKey;

  StandardStreamsFilterOption(String key) {
    myKey = key;
  }

  public String getKey() {
    return myKey;
  }
}
