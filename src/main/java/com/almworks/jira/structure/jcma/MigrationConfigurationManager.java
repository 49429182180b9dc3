/*
 * Reads and writes migration configurations as MigrationConfigurationAO rows. The status is stored
 * as the enum constant name, and structure ids and extension keys as comma-joined text. On read,
 * that text is split again, pieces are trimmed, and blank ones are skipped. createConfiguration
 * ignores the value's id and returns the one the database assigns. updateConfiguration overwrites
 * every stored field of an existing row.
 */
package com.almworks.jira.structure.jcma;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.db.MigrationConfigurationAO;
import com.almworks.structure.commons.db.AOHelper;
import net.java.ao.DBParam;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;
import java.util.stream.Collectors;

/**
 * Stores the configurations of the migration to the cloud. Structure ids and extension keys are
 * kept as comma-separated lists.
 */
public class MigrationConfigurationManager {
  private final AOHelper myAO;

  public MigrationConfigurationManager(AOHelper ao) {
    myAO = ao;
  }

  @NotNull
  public List<MigrationConfiguration> getAllConfigurations() {
    return myAO.find(MigrationConfigurationAO.class).stream().map(MigrationConfigurationManager::toConfiguration)
      .collect(Collectors.toList());
  }

  @Nullable
  public MigrationConfiguration getConfiguration(@Nullable Integer id) {
    // A null id gives null without querying the database.
    MigrationConfigurationAO ao = id == null ? null : myAO.get(MigrationConfigurationAO.class, id);
    return ao == null ? null : toConfiguration(ao);
  }

  /**
   * @param status if not null, the configuration must also have this status
   * @return the configuration with this name
   */
  @Nullable
  public MigrationConfiguration getConfiguration(@NotNull String name, @Nullable MigrationStatus status) {
    List<AOHelper.Where> where = new ArrayList<>();
    where.add(AOHelper.whereEq(MigrationConfigurationAO.NAME, name));
    // Without a status, only the name must match.
    if (status != null) where.add(AOHelper.whereEq(MigrationConfigurationAO.STATUS, status.name()));
    List<MigrationConfigurationAO> found = myAO.find(MigrationConfigurationAO.class, where.toArray(new AOHelper.Where[0]));
    // Several rows may match; only the first one the query returns is used.
    return found.isEmpty() ? null : toConfiguration(found.get(0));
  }

  /**
   * @return the id of the new configuration
   */
  public int createConfiguration(@NotNull MigrationConfiguration c) {
    // The id of c is not written; the row gets a new ID.
    return myAO.create(MigrationConfigurationAO.class,
      new DBParam(MigrationConfigurationAO.NAME, c.getName()),
      new DBParam(MigrationConfigurationAO.STATUS, c.getStatus().name()),
      new DBParam(MigrationConfigurationAO.STRUCTURE_IDS, joinIds(c)),
      new DBParam(MigrationConfigurationAO.EXTENSION_KEYS, String.join(",", c.getExtensionKeys())),
      new DBParam(MigrationConfigurationAO.RUN_AT, c.getRunAt()),
      new DBParam(MigrationConfigurationAO.EDITED_AT, c.getEditedAt()),
      new DBParam(MigrationConfigurationAO.EDITED_BY, c.getEditedBy())).getID();
  }

  /**
   * @throws IllegalArgumentException if there is no configuration with the id
   */
  public void updateConfiguration(int id, @NotNull MigrationConfiguration c) {
    MigrationConfigurationAO ao = myAO.get(MigrationConfigurationAO.class, id);
    // The row must already exist; nothing is created here.
    if (ao == null) throw new IllegalArgumentException("no migration configuration #" + id);
    ao.setName(c.getName());
    ao.setStatus(c.getStatus().name());
    ao.setStructureIds(joinIds(c));
    ao.setExtensionKeys(String.join(",", c.getExtensionKeys()));
    ao.setRunAt(c.getRunAt());
    ao.setEditedAt(c.getEditedAt());
    ao.setEditedBy(c.getEditedBy());
    AOHelper.save(ao);
  }

  public void deleteConfiguration(int id) {
    myAO.delete(MigrationConfigurationAO.class, id);
  }

  /**
   * Example: ids 10, 20 and 30 become "10,20,30", and an empty list becomes the empty string,
   * which reads back as no structures.
   */
  private static String joinIds(MigrationConfiguration c) {
    StringJoiner joiner = new StringJoiner(",");
    for (int i = 0; i < c.getStructureIds().size(); i++) joiner.add(String.valueOf(c.getStructureIds().get(i)));
    return joiner.toString();
  }

  private static MigrationConfiguration toConfiguration(MigrationConfigurationAO ao) {
    LongArray structureIds = new LongArray();
    if (ao.getStructureIds() != null) {
      // Example: " 10, ,20" reads back as 10 and 20; a non-numeric piece makes Long.parseLong
      // throw NumberFormatException, so the row cannot be read.
      for (String s : ao.getStructureIds().split(",")) {
        if (!s.trim().isEmpty()) structureIds.add(Long.parseLong(s.trim()));
      }
    }
    // LinkedHashSet keeps the stored order and drops repeated keys.
    Set<String> extensionKeys = new LinkedHashSet<>();
    if (ao.getExtensionKeys() != null) {
      for (String s : ao.getExtensionKeys().split(",")) {
        if (!s.trim().isEmpty()) extensionKeys.add(s.trim());
      }
    }
    // valueOf throws IllegalArgumentException for a stored status that is not the name of a
    // MigrationStatus constant.
    return new MigrationConfiguration(ao.getID(), ao.getName(), MigrationStatus.valueOf(ao.getStatus()), structureIds,
      extensionKeys, ao.getRunAt(), ao.getEditedAt(), ao.getEditedBy());
  }
}
