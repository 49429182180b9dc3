// Stand-in for the activity streams SPI: a filter that a stream provider offers (declaration only: the host reads it).
package com.atlassian.streams.spi;

import com.atlassian.streams.api.StreamsFilterType;

import java.util.Map;

public class StreamsFilterOption {
  private StreamsFilterOption() {}

  public static class Builder {
    public Builder(String key, StreamsFilterType filterType) {}

    public Builder displayName(String displayName) {
      return this;
    }

    public Builder i18nKey(String i18nKey) {
      return this;
    }

    public Builder values(Map<String, String> values) {
      return this;
    }

    public Builder unique(boolean unique) {
      return this;
    }

    public StreamsFilterOption build() {
      return new StreamsFilterOption();
    }
  }
}
