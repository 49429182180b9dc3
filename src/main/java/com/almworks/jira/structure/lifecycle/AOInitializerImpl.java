package com.almworks.jira.structure.lifecycle;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.structure.commons.db.StructureBootstrapAO;
import com.almworks.structure.commons.lifecycle.AOInitializerImplBase;
import com.atlassian.activeobjects.external.ActiveObjects;

/**
 * Checks at startup that Active Objects is usable. On failure it disables Structure unless the
 * dark feature below turns that off.
 */
public class AOInitializerImpl extends AOInitializerImplBase {

  private final ActiveObjects myActiveObjects;
  private final StructureLifecycle myLifecycle;

  public AOInitializerImpl(ActiveObjects activeObjects, StructureLifecycle lifecycle) {
    super("com.almworks.jira.structure");
    myActiveObjects = activeObjects;
    myLifecycle = lifecycle;
  }

  /**
   * <p>Attempts to execute a simple AO query. If it succeeds, assumes AO was initialized properly. If it fails,
   * the exception from Active Objects propagates to the caller.</p>
   */
  protected void checkInitialized() {
    // executes a generic AO query rather than any specific one
    myActiveObjects.count(StructureBootstrapAO.class);
  }

  /**
   * Shutting down is the default. Setting "structure.ignoreFailedStartup" to true falls back to
   * the base class handling instead.
   */
  @Override
  protected void onFail() {
    if (shouldShutdownOnAOProblems()) {
      // Leading blank lines and banner rows make the message stand out in the log.
      myLifecycle.shutdown("\n" +
        "\n" +
        "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n" +
        "Structure failed to start correctly and is automatically disabled.\n" +
        "Reason: database service (Active Objects) was not ready in time.\n" +
        "\n" +
        "This could be a problem with Structure, JIRA or database configuration.\n" +
        "Please try enabling Structure again and contact Example Vendor support: https://support.example/structure/support \n" +
        "if the error is not resolved.\n" +
        "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n"
      );
    } else
      super.onFail();
  }

  private boolean shouldShutdownOnAOProblems() {
    return !DarkFeatures.getBoolean("structure.ignoreFailedStartup");
  }
}
