// Stand-in for the activity streams SPI: a filter that a stream provider offers, as the host shows it.
package com.atlassian.streams.spi;

import com.atlassian.streams.api.StreamsFilterType;

import java.util.Collections;
import java.util.Map;

public class StreamsFilterOption {
  private final String myKey;
  private final StreamsFilterType myFilterType;
  private String myDisplayName;
  private Map<String, String> myValues = Collections.emptyMap();
  private boolean myUnique;

  private StreamsFilterOption(String key, StreamsFilterType filterType) {
    myKey = key;
    myFilterType = filterType;
  }

  public String getKey() {
    return myKey;
  }

  public StreamsFilterType getFilterType() {
    return myFilterType;
  }

  public String getDisplayName() {
    return myDisplayName;
  }

  public Map<String, String> getValues() {
    return myValues;
  }

  public boolean isUnique() {
    return myUnique;
  }

  public static class Builder {
    private final StreamsFilterOption myOption;

    public Builder(String key, StreamsFilterType filterType) {
      myOption = new StreamsFilterOption(key, filterType);
    }

    public Builder displayName(String displayName) {
      myOption.myDisplayName = displayName;
      return this;
    }

    /**
     * This stub drops the i18n key, unlike the activity streams API, whose builder keeps it so the
     * host can show the filter's label.
     */
    public Builder i18nKey(String i18nKey) {
      return this;
    }

    public Builder values(Map<String, String> values) {
      myOption.myValues = values;
      return this;
    }

    public Builder unique(boolean unique) {
      myOption.myUnique = unique;
      return this;
    }

    public StreamsFilterOption build() {
      return myOption;
    }
  }
}
