package com.almworks.jira.structure.api.util;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Map;

/**
 * JSON helpers over Jackson.
 */
public class JsonUtil {
  private static final Logger logger = LoggerFactory.getLogger(JsonUtil.class);

  public static final TypeReference<Map<String, Object>> JSON_MAP = new TypeReference<Map<String, Object>>() {};

  @NotNull
  public static ObjectMapper defaultMapper() {
    return StructureUtil.defaultMapper();
  }

  /**
   * @param silent if true, a failure is logged at debug level only
   * @return the value read, or null if the text is empty or cannot be read
   */
  @Nullable
  public static <T> T fromJson(@Nullable String json, @NotNull TypeReference<T> type, @NotNull ObjectMapper mapper, boolean silent) {
    if (StringUtils.isBlank(json)) return null;
    try {
      return mapper.readValue(json, type);
    } catch (IOException | RuntimeException e) {
      if (silent) {
        logger.debug("cannot read JSON", e);
      } else {
        logger.warn("cannot read JSON: " + e);
      }
      return null;
    }
  }
}
