/*
 * Reads sprints from the agile app by looking up its services by class name and calling their
 * methods by name through AgilePlugin. Each returned object becomes a Sprint through toSprint,
 * which converts the dates with time. A missing service yields null or an empty list, and
 * exceptions raised while calling or converting are logged and replaced by null, an empty list or
 * a skipped element.
 */
package com.almworks.structure.commons.agile;

import com.almworks.jira.structure.agile.Sprint;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginAccessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Reads the sprints of the agile app.
 */
public class SprintServicesWrapper {
  private static final Logger logger = LoggerFactory.getLogger(SprintServicesWrapper.class);

  private final AgilePlugin myPlugin;

  /**
   * Each wrapper builds its own AgilePlugin from the accessor and uses it for every lookup.
   */
  public SprintServicesWrapper(PluginAccessor pluginAccessor) {
    myPlugin = new AgilePlugin(pluginAccessor);
  }

  /**
   * @return the sprint, whoever asks, or null if there is none
   */
  @Nullable
  public Sprint getSprint(long sprintId) {
    Object manager = myPlugin.getService("com.atlassian.greenhopper.service.sprint.SprintManager");
    try {
      // With no manager the result is null and no call is made; otherwise the raw result passes
      // through AgilePlugin.value before conversion.
      return manager == null ? null : toSprint(AgilePlugin.value(AgilePlugin.call(manager, "getSprint", sprintId)));
    } catch (Exception e) {
      logger.warn("cannot read sprint " + sprintId, e);
      return null;
    }
  }

  /**
   * @return the sprint if the user may see it, else null
   */
  @Nullable
  public Sprint getSprint(@Nullable ApplicationUser user, long sprintId) {
    Object service = myPlugin.getService("com.atlassian.greenhopper.service.sprint.SprintService");
    try {
      // The user, which may be null, is passed to the service's getSprint along with the ID,
      // unlike the manager overload above.
      return service == null ? null : toSprint(AgilePlugin.value(AgilePlugin.call(service, "getSprint", user, sprintId)));
    } catch (Exception e) {
      logger.warn("cannot read sprint " + sprintId, e);
      return null;
    }
  }

  /**
   * @return all the sprints, whoever asks
   */
  @NotNull
  public Collection<Sprint> getAllSprints() {
    Object manager = myPlugin.getService("com.atlassian.greenhopper.service.sprint.SprintManager");
    try {
      // With no manager, null reaches convertSprints, which returns an empty list.
      return convertSprints(manager == null ? null : AgilePlugin.value(AgilePlugin.call(manager, "getAllSprints")));
    } catch (Exception e) {
      logger.warn("cannot read sprints", e);
      return Collections.emptyList();
    }
  }

  /**
   * @return the sprints of a value of the sprint field
   */
  @NotNull
  public Collection<Sprint> convertSprints(@Nullable Object fieldValue) {
    List<Sprint> r = new ArrayList<>();
    // Null or any value that is not a Collection yields an empty list.
    if (fieldValue instanceof Collection) {
      for (Object value : (Collection<?>) fieldValue) {
        // An element that fails to convert is logged and skipped, so the other sprints are still
        // returned.
        try {
          Sprint sprint = toSprint(value);
          if (sprint != null) r.add(sprint);
        } catch (Exception e) {
          logger.warn("cannot read sprint " + value, e);
        }
      }
    }
    return r;
  }

  @Nullable
  private static Sprint toSprint(@Nullable Object sprint) throws Exception {
    if (sprint == null) return null;
    // The sequence may be null, so it is checked before unboxing; the ID and board ID have no such
    // check, so a null there throws and fails the whole sprint.
    Object sequence = AgilePlugin.call(sprint, "getSequence");
    // The state text must match a Sprint.State constant exactly, or valueOf throws and the caller
    // logs it.
    return new Sprint(((Number) AgilePlugin.call(sprint, "getId")).longValue(), String.valueOf(AgilePlugin.call(sprint, "getName")),
      Sprint.State.valueOf(String.valueOf(AgilePlugin.call(sprint, "getState"))),
      ((Number) AgilePlugin.call(sprint, "getRapidViewId")).longValue(), (String) AgilePlugin.call(sprint, "getGoal"),
      sequence == null ? null : ((Number) sequence).longValue(), time(AgilePlugin.call(sprint, "getStartDate")),
      time(AgilePlugin.call(sprint, "getEndDate")), time(AgilePlugin.call(sprint, "getCompleteDate")));
  }

  @Nullable
  private static ZonedDateTime time(@Nullable Object date) throws Exception {
    if (date == null) return null;
    // A Date gives its milliseconds directly; any other object must answer getMillis with a
    // Number.
    long millis = date instanceof Date ? ((Date) date).getTime() : ((Number) AgilePlugin.call(date, "getMillis")).longValue();
    // The instant is kept as it is; only the zone comes from the JVM default.
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
  }
}
