package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * How the rows of a generated forest came to be: for each row, the generator rows that made or
 * placed it, the one that created it first. Rows of the skeleton have no provenance.
 */
public class ForestGenerationMeta {
  private final Map<Long, LongArray> myProvenance;

  public ForestGenerationMeta() {
    this(new HashMap<>());
  }

  private ForestGenerationMeta(Map<Long, LongArray> provenance) {
    myProvenance = provenance;
  }

  @NotNull
  public LongList getProvenance(long rowId) {
    LongArray provenance = myProvenance.get(rowId);
    return provenance == null ? LongList.EMPTY : provenance;
  }

  /**
   * Notes that the generator row made or placed the row; the first generator noted is the creator.
   */
  public void addProvenance(long rowId, long generatorRowId) {
    LongArray provenance = myProvenance.computeIfAbsent(rowId, k -> new LongArray());
    if (provenance.indexOf(generatorRowId) < 0) provenance.add(generatorRowId);
  }

  @NotNull
  public ForestGenerationMeta copy() {
    Map<Long, LongArray> copy = new HashMap<>(myProvenance.size());
    myProvenance.forEach((row, provenance) -> copy.put(row, LongArray.copy(provenance)));
    return new ForestGenerationMeta(copy);
  }
}
