/*
 * One maintenance step; run reports success, or throws to fail.
 */
package com.almworks.jira.structure.maintenance;

import org.slf4j.Logger;

public interface StructureMaintenanceTask {
  Logger logger = StructureMaintenanceManager.logger;

  boolean run() throws Exception;
}
