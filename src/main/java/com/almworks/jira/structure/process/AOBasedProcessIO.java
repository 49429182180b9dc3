/*
 * Stores each process's state as one ProcessStateAO row through AOHelper and maps rows to and from
 * ProcessSnapshot values. Display parameters and activity text are kept as JSON strings, written
 * and read by one ObjectMapper. Every update takes one path: updateRecord loads the row by id,
 * runs the change on it, and saves only if the change did not throw Break, so a serialization
 * failure leaves the row as it was. The timestamp, set at creation and on each status change, is
 * what deleteBefore compares against.
 */
package com.almworks.jira.structure.process;

import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.ProcessStateAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.util.Break;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import net.java.ao.DBParam;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.structure.commons.db.AOHelper.whereLt;
import static com.almworks.structure.commons.db.AOHelper.whereNotIn;

public class AOBasedProcessIO implements ProcessIO {
  private final Logger logger = LoggerFactory.getLogger(AOBasedProcessIO.class);

  private final AOHelper myAOHelper;
  /**
   * Serializes parameters and activity on write and parses them back in getSnapshot, so both
   * directions must agree on the JSON form.
   */
  private final ObjectMapper myMapper;

  public AOBasedProcessIO(AOHelper ao) {
    myMapper = StructureUtil.withUnknownPropertiesMapper();
    myAOHelper = ao;
  }

  @Nullable
  @Override
  public ReadonlyProcessSnapshot getSnapshot(@NotNull Long id) throws IOException {
    ProcessStateAO record = findRecord(id);
    if (record == null)
      return null;

    ProcessStatus status = ProcessStatus.valueOf(record.getStatus());
    long timestamp = record.getTimestamp();

    String paramsString = record.getParameters();
    // A null column stays null rather than being parsed; a parse failure escapes to the caller as
    // IOException.
    ProcessDisplayParameters parameters = paramsString == null? null : myMapper.readValue(paramsString, ProcessDisplayParameters.class);

    String managingUser = record.getManagingUser();

    String activityString = record.getActivity();
    I18nText activity = activityString == null? null : myMapper.readValue(activityString, I18nText.class);

    // A row whose percentage column is null reads back as -1, the same value createNew stores.
    int percentComplete = StructureUtil.nn(record.getPercentComplete(), -1);

    // Comparing against Boolean.TRUE treats a null column as not cancelled.
    boolean cancelled = Boolean.TRUE.equals(record.getCancelled());

    return new ProcessSnapshot(status, timestamp, parameters, managingUser, activity, percentComplete, cancelled);
  }

  @NotNull
  @Override
  public Long createNew(@Nullable ApplicationUser managingUser, @Nullable ProcessDisplayParameters displayParameters) {
    try {
      String paramsString = displayParameters == null? null : myMapper.writeValueAsString(displayParameters);

      // An empty key is stored as null, so getSnapshot hands the snapshot a null key rather than
      // an empty one.
      String userString = JiraUsers.getKeyFor(managingUser);
      if (StringUtils.isEmpty(userString))
        userString = null;

      // A new row starts PENDING at the current time, with no activity, percentage -1 and not
      // cancelled.
      ProcessStateAO record = myAOHelper.create(ProcessStateAO.class, new DBParam("C_STATUS", ProcessStatus.PENDING.getValue()), new DBParam("C_TIMESTAMP", System.currentTimeMillis()), new DBParam("C_PARAMETERS", paramsString), new DBParam("C_MANAGING_USER", userString), new DBParam("C_ACTIVITY", null), new DBParam("C_PERCENT_COMPLETE", -1), new DBParam("C_CANCELLED", false));
      return (long) record.getID();
    } catch (IOException e) {
      throw new StructureRuntimeException("Cannot serialize process parameters on create", e);
    }
  }

  @Override
  public void setStatus(@NotNull Long id, @NotNull ProcessStatus status) {
    updateRecord(id, r -> {
      r.setStatus(status.getValue());
      // Only status changes refresh the timestamp, so deleteBefore measures age from creation or
      // from the last status change.
      r.setTimestamp(System.currentTimeMillis());
    });
  }

  @Override
  public void setDisplayParameters(@NotNull Long id, @NotNull ProcessDisplayParameters parameters) {
    updateRecord(id, r -> {
      try {
        r.setParameters(myMapper.writeValueAsString(parameters));
      } catch (IOException e) {
        logger.error("Cannot serialize display parameters for process {}", id);
        // Break makes updateRecord return without saving the row.
        throw new Break(e);
      }
    });
  }

  @Override
  public void setProgress(@NotNull Long id, @Nullable I18nText activity, @Nullable Integer percentComplete) {
    // With nothing to write, the row is not even loaded.
    if (activity == null && percentComplete == null)
      return;
    updateRecord(id, r -> {
      try {
        // A null argument leaves its column untouched; for example, a null activity with 40 writes
        // only the percentage.
        if (activity != null)
          r.setActivity(myMapper.writeValueAsString(activity));
        if (percentComplete != null)
          r.setPercentComplete(percentComplete);
      } catch (IOException e) {
        logger.error("Cannot serialize activity for process {}", id);
        throw new Break(e);
      }
    });
  }

  @Override
  public void setCancelled(@NotNull Long id) {
    updateRecord(id, r -> r.setCancelled(true));
  }

  @Override
  public void delete(@NotNull Long id) {
    // The helper takes int ids, so the Long is narrowed with intValue, as in findRecord.
    myAOHelper.delete(ProcessStateAO.class, id.intValue());
  }

  @Override
  public void deleteBefore(long timestamp, @NotNull List<Long> excludeIds) {
    // An empty exclusion list adds no NOT IN condition, so every row with a timestamp below the
    // cutoff is removed.
    AOHelper.Where[] condition = excludeIds.isEmpty() ? new AOHelper.Where[]{whereLt("C_TIMESTAMP", timestamp)} :
      new AOHelper.Where[]{whereLt("C_TIMESTAMP", timestamp), whereNotIn("ID", excludeIds)};
    myAOHelper.delete(ProcessStateAO.class, condition);
  }

  @Nullable
  private ProcessStateAO findRecord(@NotNull Long id) {
    return myAOHelper.get(ProcessStateAO.class, id.intValue());
  }

  /**
   * Loads, changes and saves one row; a missing id is logged and ignored, and a Break thrown by
   * code skips the save.
   */
  private void updateRecord(@NotNull Long id, Consumer<ProcessStateAO> code) {
    ProcessStateAO record = findRecord(id);
    if (record == null) {
      logger.error("Cannot find process to update {}", id);
      return;
    }
    try {
      code.accept(record);
    } catch (Break b) {
      return;
    }
    AOHelper.save(record);
  }

}
