/*
 * Converts forests, forest changes and long lists to and from JSON strings through one Jackson
 * ObjectMapper configured in the static block. Custom serializers write LongList and IntList as
 * plain number arrays and read them back, while mix-in classes attach property names, constructor
 * bindings and subtype tags to the Forest and ForestChange types without annotating them directly.
 * Encode methods wrap IOException in StorageSubsystemException; decode methods let IOException
 * reach the caller.
 */
package com.almworks.jira.structure.structure;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.structure.commons.db.StorageSubsystemException;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.deser.std.StdDeserializer;
import org.codehaus.jackson.map.module.SimpleModule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Encoder {
  /**
   * Shared by every method; configured once in the static initializer before the class can be
   * used.
   */
  private static final ObjectMapper myObjectMapper = new ObjectMapper();
  static {
    SimpleModule module = new SimpleModule("structure", new Version(1, 0, 0, ""));
    module.addSerializer(LongList.class, new JsonSerializer<LongList>() {
      @Override
      public void serialize(LongList longList, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartArray();
        for (LongIterator ii : longList) {
          jsonGenerator.writeNumber(ii.value());
        }
        jsonGenerator.writeEndArray();
      }
    });
    module.addDeserializer(LongList.class, new JsonDeserializer<LongList>() {
      @Override
      public LongList deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        JsonDeserializer<Long> scalarDeserializer = new StdDeserializer.LongDeserializer(Long.class, 0L);
        // A bare scalar is accepted as a one-element list, e.g. 5 reads as [5].
        if (!jp.isExpectedStartArrayToken())
          return LongArray.create(scalarDeserializer.deserialize(jp, ctxt));
        LongArray result = new LongArray();
        JsonToken t;
        while ((t = jp.nextToken()) != JsonToken.END_ARRAY) {
          // Null elements become 0, e.g. [1,null,3] reads as [1,0,3].
          if (t == JsonToken.VALUE_NULL)
            result.add(0L);
          else {
            result.add(scalarDeserializer.deserialize(jp, ctxt));
          }
        }
        return result;
      }
    });
    module.addSerializer(IntList.class, new JsonSerializer<IntList>() {
      @Override
      public void serialize(IntList intList, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartArray();
        for (IntIterator ii : intList) {
          jsonGenerator.writeNumber(ii.value());
        }
        jsonGenerator.writeEndArray();
      }
    });
    module.addDeserializer(IntList.class, new JsonDeserializer<IntList>() {
      @Override
      public IntList deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        JsonDeserializer<Integer> scalarDeserializer = new StdDeserializer.IntegerDeserializer(Integer.class, 0);
        // Same rules as the LongList reader: a scalar becomes a one-element list and nulls become
        // 0.
        if (!jp.isExpectedStartArrayToken())
          return IntArray.create(scalarDeserializer.deserialize(jp, ctxt));
        IntArray result = new IntArray();
        JsonToken t;
        while ((t = jp.nextToken()) != JsonToken.END_ARRAY) {
          if (t == JsonToken.VALUE_NULL)
            result.add(0);
          else {
            result.add(scalarDeserializer.deserialize(jp, ctxt));
          }
        }
        return result;
      }
    });
    // Forest mix-ins apply in both directions; ArrayForest gets its own for reading because
    // decodeForest asks for ArrayForest directly.
    myObjectMapper.getSerializationConfig().addMixInAnnotations(Forest.class, ForestMixIn.class);
    myObjectMapper.getDeserializationConfig().addMixInAnnotations(Forest.class, ForestMixIn.class);
    myObjectMapper.getDeserializationConfig().addMixInAnnotations(ArrayForest.class, ForestMixIn.class);

    myObjectMapper.getSerializationConfig().addMixInAnnotations(ForestChange.class, ForestChangeMixIn.class);
    myObjectMapper.getDeserializationConfig().addMixInAnnotations(ForestChange.class, ForestChangeMixIn.class);
    // The subclass mix-ins apply only when reading, binding JSON properties to each change type's
    // constructor.
    myObjectMapper.getDeserializationConfig().addMixInAnnotations(ForestChange.Add.class, ForestChangeAddMixIn.class);
    myObjectMapper.getDeserializationConfig().addMixInAnnotations(ForestChange.Remove.class, ForestChangeRemoveMixIn.class);
    myObjectMapper.getDeserializationConfig().addMixInAnnotations(ForestChange.Move.class, ForestChangeMoveMixIn.class);
    myObjectMapper.getDeserializationConfig().addMixInAnnotations(ForestChange.Reorder.class, ForestChangeReorderMixIn.class);

    myObjectMapper.registerModule(module);

  }

  /**
   * Writes a forest as {"rows":[...],"depths":[...]} in that order, skips the derived getters
   * marked ignored, and reads an abstract Forest as an ArrayForest.
   */
  @JsonPropertyOrder({"rows", "depths"})
  @JsonDeserialize(as = ArrayForest.class)
  private static abstract class ForestMixIn {
    // Binds the rows and depths properties to the constructor arguments when an ArrayForest is
    // read.
    ForestMixIn(@JsonProperty("rows") LongList rows, @JsonProperty("depths") IntList depths) {}
    @JsonProperty("rows") abstract LongList getRows();
    @JsonProperty("depths") abstract IntList getDepths();

    @JsonIgnore abstract String getDiagnostics();
    @JsonIgnore abstract boolean isEmpty();
    @JsonIgnore abstract LongList getRoots();
    @JsonIgnore abstract boolean isImmutable();
  }

  /**
   * Each change carries an "action" property naming its subtype, e.g.
   * {"action":"remove","removedRows":[...]}, with properties in alphabetic order.
   */
  @JsonPropertyOrder(alphabetic = true)
  @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "action")
  @JsonSubTypes({
    @JsonSubTypes.Type(value = ForestChange.Add.class, name = "add"),
    @JsonSubTypes.Type(value = ForestChange.Move.class, name = "move"),
    @JsonSubTypes.Type(value = ForestChange.Remove.class, name = "remove"),
    @JsonSubTypes.Type(value = ForestChange.Reorder.class, name = "reorder")
    })
  private static abstract class ForestChangeMixIn {}

  private static abstract class ForestChangeAddMixIn {
    /**
     * Rebuilds an Add from addedForest, under and after; the nested forest goes through
     * ForestMixIn.
     */
    ForestChangeAddMixIn(@JsonProperty("addedForest") Forest addedForest, @JsonProperty("under") long under, @JsonProperty("after") long after) {}
  }

  private static abstract class ForestChangeRemoveMixIn {
    ForestChangeRemoveMixIn(@JsonProperty("removedRows") LongList removedRows) {}
  }

  private static abstract class ForestChangeReorderMixIn {
    ForestChangeReorderMixIn(@JsonProperty("under") long under, @JsonProperty("children") LongList children) {}
  }

  private static abstract class ForestChangeMoveMixIn {
    ForestChangeMoveMixIn(@JsonProperty("movedRows") LongList movedRows, @JsonProperty("under") long under, @JsonProperty("after") long after) {}
  }

  @NotNull
  public static String encodeForest(Forest forest) {
    try {
      return nonEmptyString(myObjectMapper.writeValueAsString(forest));
    } catch (IOException e) {
      throw new StorageSubsystemException(e);
    }
  }

  @NotNull
  public static Forest decodeForest(String encoded) throws IOException {
    // The decoded ArrayForest is made immutable before being returned.
    return myObjectMapper.readValue(encoded, ArrayForest.class).makeImmutable();
  }

  @NotNull
  public static String encodeForestChange(ForestChange forestChange) {
    try {
      return nonEmptyString(myObjectMapper.writeValueAsString(forestChange));
    } catch (IOException e) {
      throw new StorageSubsystemException(e);
    }
  }

  private static String nonEmptyString(String s) {
    // Only checked when assertions are enabled; otherwise the string passes through unchanged.
    assert s != null && !s.isEmpty();
    return s;
  }


  @NotNull
  public static ForestChange decodeForestChange(String encoded) throws IOException {
    // The "action" property selects the subtype; JSON the mapper cannot read fails with an
    // IOException.
    return myObjectMapper.readValue(encoded, ForestChange.class);
  }

  @Nullable
  public static String encodeLongList(@Nullable LongList list) {
    try {
      // A null list encodes to null rather than to a JSON string.
      return list == null ? null : nonEmptyString(myObjectMapper.writeValueAsString(list));
    } catch (IOException e) {
      throw new StorageSubsystemException(e);
    }
  }

  public static LongList decodeLongList(String encoded) throws IOException {
    // Accepts either an array or a single number, per the custom LongList deserializer.
    return myObjectMapper.readValue(encoded, LongList.class);
  }
}
