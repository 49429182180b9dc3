package com.almworks.jira.structure.jcma;

/**
 * The life of a configuration of the migration to the cloud: edited as a draft, published as
 * ready, then run by the migration, which ends done or failed.
 */
public enum MigrationStatus {
  DRAFT, READY, RUNNING, DONE, FAILED
}
