/*
 * Makes sure a global custom field of the index-monitor type exists, creating or recreating it
 * when needed. ensureIndexMonitor first checks without a lock, and only a missing or non-global
 * field leads to the locked path. That path takes a cluster lock with tryLock, checks again, and
 * then either creates the field or removes a non-global one and creates it anew. A created field
 * is then marked managed with a locked access level. If another node holds the lock, the call
 * returns at once and does nothing.
 */
package com.almworks.jira.structure.customfield.index;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.config.managedconfiguration.ConfigurationItemAccessLevel;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexMonitorManager {
  /**
   * Type and searcher keys are looked up in the field manager. The field is identified by TYPE_KEY
   * alone, so renaming it does not stop findCF from matching.
   */
  public static final String TYPE_KEY = "com.almworks.jira.structure:index-monitor-cf-type";
  public static final String SEARCHER_KEY = "com.almworks.jira.structure:index-monitor-cf-searcher";
  public static final String CF_NAME = "Structure Index Monitor";

  private static final Logger log = LoggerFactory.getLogger(IndexMonitorManager.class);

  private final CustomFieldManager myFieldManager;
  private final ManagedConfigurationItemService myItemService;
  private final ClusterLockService myLockService;

  public IndexMonitorManager(CustomFieldManager fieldManager, ManagedConfigurationItemService itemService, ClusterLockService lockService) {
    myFieldManager = fieldManager;
    myItemService = itemService;
    myLockService = lockService;
  }

  /**
   * The unlocked check keeps the common case, a global field already present, free of cluster
   * locking.
   */
  public void ensureIndexMonitor() {
    final CustomField cf = findCF();
    if (cf != null && cf.isGlobal()) {
      log("Custom field found", cf);
    } else {
      createOrUpdateCFLocked();
    }
  }

  private CustomField findCF() {
    // If several fields have this type, only the first one the manager returns is examined.
    return myFieldManager.getCustomFieldObjects().stream().filter(IndexMonitorManager::isIndexMonitor).findFirst().orElse(null);
  }

  private static boolean isIndexMonitor(CustomField cf) {
    if (cf == null) {
      return false;
    }
    CustomFieldType cfType = cf.getCustomFieldType();
    return cfType != null && TYPE_KEY.equals(cfType.getKey());
  }

  private void createOrUpdateCFLocked() {
    // tryLock does not wait. When another node holds the lock this call skips the work entirely
    // and nothing here retries it.
    final ClusterLock lock = myLockService.getLockForName("com.almworks.jira.structure.indexMonitorManager");
    if (lock.tryLock()) {
      try {
        // Checked again under the lock because another node may have created or fixed the field
        // after the unlocked check.
        final CustomField cf = findCF();
        if (cf == null) {
          createCF("Custom field created");
        } else if (!cf.isGlobal()) {
          recreateCF(cf);
        } /* else cf is found and it's global */
      } finally {
        lock.unlock();
      }
    }
  }

  /**
   * The title only labels the log output, telling a first creation apart from a recreation.
   */
  private void createCF(String title) {
    CustomFieldType type = myFieldManager.getCustomFieldType(TYPE_KEY);
    CustomFieldSearcher searcher = myFieldManager.getCustomFieldSearcher(SEARCHER_KEY);
    // If either key does not resolve, no field is created and only an error is logged.
    if (type == null || searcher == null) {
      log.error("Failed to find appropriate custom field type or searcher.");
      return;
    }
    try {
      // The field gets one global context. The single null in the issue-type list stands for all
      // issue types.
      CustomField cf = myFieldManager.createCustomField(CF_NAME,
        "System custom field, required for correct functioning of Structure add-on. Does not store any data.",
        type, searcher,
        Collections.singletonList(GlobalIssueContext.getInstance()),
        Collections.singletonList(null)
      );
      if (cf == null) {
        log.error("Failed to create custom field {}", CF_NAME);
        return;
      }
      // Locking happens only after a successful create.
      ensureLocked(cf);
      log(title, cf);
      log.warn("{}: {}", title, cf.getId());
    } catch (Exception | LinkageError e) {
      log.error("Failed to create custom field {}", CF_NAME, e);
    }
  }

  private void recreateCF(CustomField cf) {
    try {
      // If removal throws, the old non-global field stays and nothing is created. If removal
      // succeeds but creation fails, no field remains until the next ensureIndexMonitor call.
      myFieldManager.removeCustomField(cf);
      createCF("Custom field recreated");
    } catch (RemoveException re) {
      log.error("Failed to remove old index monitor", re);
    }
  }

  private void ensureLocked(CustomField customField) {
    ManagedConfigurationItem managedConfigurationItem = myItemService.getManagedCustomField(customField);

    // An item that is already managed is left as it is, even if its access level is not LOCKED.
    if (!managedConfigurationItem.isManaged()) {
      managedConfigurationItem = managedConfigurationItem.newBuilder()
        .setManaged(true)
        .setConfigurationItemAccessLevel(ConfigurationItemAccessLevel.LOCKED)
        .build();

      ServiceOutcome out = myItemService.updateManagedConfigurationItem(managedConfigurationItem);
      // A failed update is only logged; the field still exists and works, just without the locked
      // access level.
      if (!out.isValid()) {
        log.error("Failed to lock custom field {} {}", CF_NAME, out.getErrorCollection().getErrorMessages());
      }
    }
  }

  /**
   * Writes one multi-line info entry with the field's id, name, description and scope flags.
   */
  private static void log(String prefix, CustomField cf) {
    log.info("{}:\n" +
        "\tid: {}\n" +
        "\tname: {}\n" +
        "\tdescription: {}\n" +
        "\tglobal: {}\n" +
        "\teditable: {}\n" +
        "\tall issues: {}\n" +
        "\tall projects: {}",
      prefix, cf.getId(), cf.getFieldName(), cf.getDescription(), cf.isGlobal(), cf.isEditable(), cf.isAllIssueTypes(), cf.isAllProjects());
  }
}
