package com.almworks.structure.commons.db;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

/**
 * An empty table queried at start to see that the database service works.
 */
@Table("BOOTSTRAP")
@SystemEntity
public interface StructureBootstrapAO extends Entity {
}
