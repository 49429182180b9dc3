/*
 * Loads a user's effector processes from the database and turns each row that is not yet
 * acknowledged into a read-only EffectorProcess. The query filters only by user key, and the
 * acknowledged check runs in memory on each returned row. The Process constructor converts each
 * row once: the status text becomes an enum, a handle ID of 0 becomes null and the JSON parameters
 * become a read-only map.
 */
package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.effector.process.EffectorProcess;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.EffectorProcessAO;
import com.almworks.structure.commons.db.AOHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads effector processes from the database.
 */
public class EffectorProcessIO {
  private final AOHelper myAO;

  public EffectorProcessIO(AOHelper ao) {
    myAO = ao;
  }

  /**
   * @return the processes of the user that the user has not acknowledged yet, running or finished
   */
  @NotNull
  public List<EffectorProcess> getUnacknowledgedProcesses(@NotNull String userKey) {
    List<EffectorProcess> r = new ArrayList<>();
    for (EffectorProcessAO ao : myAO.find(EffectorProcessAO.class, AOHelper.whereEq(EffectorProcessAO.USER_KEY, userKey))) {
      if (!ao.isAcknowledged()) r.add(new Process(ao));
    }
    return r;
  }

  /**
   * Every field is set once in the constructor, so later changes to the row are not seen through
   * this object.
   */
  private static final class Process implements EffectorProcess {
    private final long myId;
    private final Status myStatus;
    private final Long myProcessHandleId;
    private final Map<String, Object> myParameters;

    Process(EffectorProcessAO ao) {
      myId = ao.getID();
      myStatus = parseStatus(ao.getStatus());
      // A stored 0 means no handle, so the getter returns null rather than 0.
      myProcessHandleId = ao.getProcessHandleId() == 0 ? null : ao.getProcessHandleId();
      Map<String, Object> parameters = StructureUtil.fromJson(ao.getParameters());
      myParameters = parameters == null ? Collections.emptyMap() : Collections.unmodifiableMap(parameters);
    }

    private static Status parseStatus(@Nullable String status) {
      try {
        // valueOf is case-sensitive, so a missing status or any text that does not exactly match a
        // constant name reads as CALCULATION_FAILED, and parsing never throws.
        return status == null ? Status.CALCULATION_FAILED : Status.valueOf(status);
      } catch (IllegalArgumentException e) {
        return Status.CALCULATION_FAILED;
      }
    }

    @Override
    public long getId() {
      return myId;
    }

    @NotNull
    @Override
    public Status getStatus() {
      return myStatus;
    }

    @Nullable
    @Override
    public Long getProcessHandleId() {
      return myProcessHandleId;
    }

    @NotNull
    @Override
    public Map<String, Object> getParameters() {
      return myParameters;
    }
  }
}
