/*
 * Chooses the concrete class for a transform item from its key field, then reads the item into
 * that class.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.jira.structure.api.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class RestTransformItemDeserializer extends JsonDeserializer<RestTransformItem> {
  @Override
  public RestTransformItem deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException {
    final JsonNode node = jsonParser.getCodec().readTree(jsonParser);
    // An object without a key yields null rather than an error.
    if (node.has("key")) {
      // Only the exact key "group" maps to a group; any other key, such as "sort", reads as a
      // single transform.
      final boolean isGroup = RestTransformGroup.KEY.equals(node.get("key").asText());
      final Class<? extends RestTransformItem> type = isGroup ? RestTransformGroup.class : RestTransform.class;
      // Reads the already parsed tree into the chosen class with the default mapper.
      return JsonUtil.defaultMapper().readValue(node, type);
    }
    return null;
  }
}
