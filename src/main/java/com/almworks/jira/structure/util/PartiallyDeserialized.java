package com.almworks.jira.structure.util;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of JSON beans that read only some of the properties: the others are kept as they came and
 * written back by serialize(), so a round trip loses nothing.
 */
public abstract class PartiallyDeserialized {
  private static final ObjectMapper MAPPER = new ObjectMapper().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

  private final Map<String, Object> myOtherProperties = new LinkedHashMap<>();

  @NotNull
  public static <T extends PartiallyDeserialized> T deserialize(@NotNull String json, @NotNull Class<T> type) throws IOException {
    return MAPPER.readValue(json, type);
  }

  @NotNull
  public String serialize() throws IOException {
    return MAPPER.writeValueAsString(this);
  }

  @JsonAnySetter
  public void setOtherProperty(String name, Object value) {
    myOtherProperties.put(name, value);
  }

  @JsonAnyGetter
  public Map<String, Object> getOtherProperties() {
    return myOtherProperties;
  }
}
