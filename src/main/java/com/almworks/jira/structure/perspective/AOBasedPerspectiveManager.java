/*
 * Carries out the perspective use cases on top of a PerspectiveIO store: saving, with license,
 * user and spec checks; loading; purging stale rows; restoring; and iterating. Every perspective
 * handed out by getPerspective or forAllPerspectives first goes through adjustPerspective. That
 * method parses the spec's primary and secondary panels and lets SavedColumnManager rewrite their
 * view specifications. The current time comes from TimeEnv, and it stamps the last-used value on
 * every create, read and restore. Once the component starts, it registers a statistics source that
 * reports the stored perspective count.
 */
package com.almworks.jira.structure.perspective;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.statistics.StatisticSource;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.rest.v1.data.RestViewSpecification;
import com.almworks.jira.structure.savedcolumn.SavedColumnContext;
import com.almworks.jira.structure.savedcolumn.SavedColumnManager;
import com.almworks.jira.structure.savedcolumn.SimpleSavedColumnContext;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.PartiallyDeserialized;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOBasedPerspectiveManager extends LifecycleAwareComponent implements PerspectiveManager {
  private static final Logger logger = LoggerFactory.getLogger(AOBasedPerspectiveManager.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);
  private final StructureLicenseManager myLicenseManager;
  private final StructurePluginHelper myPluginHelper;
  private final StructureStatisticsManager myStatisticsManager;
  private final PerspectiveIO myPerspectiveIO;
  private final SavedColumnManager mySavedColumnManager;
  /**
   * Supplies the wall-clock milliseconds used as the last-used timestamp.
   */
  private final TimeEnv myTimeEnv = new TimeEnv();

  public AOBasedPerspectiveManager(
    StructureLicenseManager licenseManager,
    StructurePluginHelper pluginHelper,
    StructureStatisticsManager statisticsManager,
    PerspectiveIO perspectiveIO,
    SavedColumnManager savedColumnManager)
  {
    myLicenseManager = licenseManager;
    myPluginHelper = pluginHelper;
    myStatisticsManager = statisticsManager;
    myPerspectiveIO = perspectiveIO;
    mySavedColumnManager = savedColumnManager;
  }

  /**
   * Registers the count statistic when the component starts.
   */
  @Override
  protected void startComponent() throws Exception {
    myStatisticsManager.addStatisticSource(new MyStatSource());
  }

  /**
   * The checks run in this order: component state, write license, user permission, then spec
   * validity, and the row is inserted only if all pass. A null user or an unlicensed instance
   * leads to PERSPECTIVE_CREATION_DENIED, and a null or empty spec leads to INVALID_PARAMETER.
   */
  @Override
  public PerspectiveBean savePerspective(String spec) throws StructureException {
    check();
    myLicenseManager.checkWritable();
    ApplicationUser user = StructureAuth.getUser();
    if (!canCreatePerspective(user))
      throw new StructureException(StructureErrors.PERSPECTIVE_CREATION_DENIED,
        "user " + StructureUtil.username(user) + " is not allowed to create perspectives");
    if (!PerspectiveBean.isValid(spec))
      throw new StructureException(StructureErrors.INVALID_PARAMETER, "invalid perspective properties on creation: " + spec);
    return myPerspectiveIO.create(spec, myTimeEnv.getNow());
  }

  /**
   * The lookup also moves the perspective's last-used time to now, so it survives a later
   * deleteUnusedPerspectives; the returned spec reflects the saved-column adjustment, not always
   * the stored text.
   */
  @Override
  public Option<PerspectiveBean> getPerspective(long perspectiveId) {
    check();
    return myPerspectiveIO.get(perspectiveId, myTimeEnv.getNow())
      .map(bean -> adjustPerspective(bean));
  }

  @Override
  public void deleteUnusedPerspectives(long deleteBefore) {
    check();
    myPerspectiveIO.deleteBefore(deleteBefore);
  }

  /**
   * All three conditions are needed: a non-null user, a licensed instance, and Structure being
   * available to that user.
   */
  @Override
  public boolean canCreatePerspective(ApplicationUser user) {
    check();
    return user != null && myLicenseManager.isLicensed()
      && myPluginHelper.isStructureAvailableToUser(user);
  }

  /**
   * Every restored perspective gets the current time as its last-used value.
   */
  @Override
  public void restore(List<PerspectiveBean> perspectives) {
    myPerspectiveIO.restore(perspectives, myTimeEnv.getNow());
  }

  /**
   * The predicate sees adjusted beans, and iteration stops at the first one it rejects.
   */
  @Override
  public boolean forAllPerspectives(Predicate<PerspectiveBean> predicate) {
    return myPerspectiveIO.forAll(perspectiveBean -> predicate.test(adjustPerspective(perspectiveBean)));
  }

  /**
   * Parses the spec into RestPerspective, adjusts the view specification of whichever of the
   * primary and secondary panels are present, and serializes the result back under the same id. If
   * parsing or adjustment fails, a warning is logged and the stored bean is returned unchanged.
   */
  private PerspectiveBean adjustPerspective(PerspectiveBean perspectiveBean) {
    try {
      RestPerspective perspective = PartiallyDeserialized.deserialize(perspectiveBean.getSpec(), RestPerspective.class);
      // One context is shared by both panels, so the secondary panel's adjustment runs with
      // whatever the primary panel's call left in it.
      SavedColumnContext context = new SimpleSavedColumnContext();
      if (perspective.primary != null) {
        perspective.primary.adjustViewSpec(mySavedColumnManager, context);
      }
      if (perspective.secondary != null) {
        perspective.secondary.adjustViewSpec(mySavedColumnManager, context);
      }
      return new PerspectiveBean(perspectiveBean.getId(), perspective.serialize());
    } catch (InvalidDataException | IOException ex) {
      considerateLogger.warn("adjustPerspective", "cannot apply saved columns to a perspective", ex);
      return perspectiveBean;
    }
  }

  /**
   * Reports a single entry, perspectiveCount, read from the store each time statistics are
   * requested.
   */
  private class MyStatSource implements StatisticSource {
    @Override
    public Map<String, Double> getStatistics() {
      return ImmutableMap.of(
        "perspectiveCount", (double) myPerspectiveIO.count()
      );
    }
  }

  static class TimeEnv {
    public long getNow() {
      return System.currentTimeMillis();
    }
  }

  /**
   * One forest panel of a perspective; only viewSpec is bound to a field.
   */
  public static class RestForestPanel extends PartiallyDeserialized {
    public RestViewSpecification viewSpec;

    /**
     * Passes the view specification through SavedColumnManager and stores the result as its REST
     * form; a null viewSpec is left as it is.
     */
    public void adjustViewSpec(SavedColumnManager savedColumnManager, SavedColumnContext context)
      throws InvalidDataException {
      if (viewSpec != null) {
        ViewSpecification vs = savedColumnManager.adjustViewSpecification(viewSpec.toSpec(), context);
        viewSpec = RestViewSpecification.fromBean(vs);
      }
    }
  }

  /**
   * Top-level perspective shape with optional primary and secondary panels; either may be null
   * when it is absent from the spec.
   */
  public static class RestPerspective extends PartiallyDeserialized {
    public RestForestPanel primary;
    public RestForestPanel secondary;
  }
}
