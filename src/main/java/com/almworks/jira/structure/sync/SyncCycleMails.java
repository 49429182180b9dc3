/*
 * Sends e-mails about a detected sync cycle between two sync instances to their owners and to Jira
 * system administrators, throttled per instance. sendMails builds template parameters for both
 * instances and their structures, bumps each instance's cycle counter in an in-memory map, then
 * decides separately for owners and admins whether a mail is due. Owner mail is due the first time
 * and afterwards at most once per interval; admin mail additionally needs a minimum number of
 * cycles since the last admin mail. Dark feature flags, read on every call, switch either kind off
 * and tune these thresholds.
 */
package com.almworks.jira.structure.sync;

import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.MailSender;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SyncCycleMails {
  private static final Logger log = LoggerFactory.getLogger(SyncCycleMails.class);

  /**
   * The two disable flags turn off owner and admin mails; the cycle count applies to admin mail,
   * while the interval throttles both kinds.
   */
  private static final String OWNER_MAIL_DISABLED = "structure.sync.guard.email.owner.disable";
  private static final String ADMIN_MAIL_DISABLED = "structure.sync.guard.email.admin.disable";
  private static final String ADMIN_MAIL_CYCLES = "structure.sync.guard.email.admin.cycles";
  private static final String ADMIN_MAIL_INTERVAL = "structure.sync.guard.email.admin.interval";

  private final StructureStatisticsManager myStatisticsManager;
  private final MailSender myMailSender;
  private final UserUtil myUserUtil;
  private final UserManager myUserManager;
  /**
   * Per-instance cycle counters and mail timestamps, held in memory and never removed.
   */
  private final LongObjHppcOpenHashMap<CycleStats> myCycleStats = new LongObjHppcOpenHashMap<>();

  public static boolean isOwnerMailEnabled() {
    return !DarkFeatures.getBoolean(OWNER_MAIL_DISABLED);
  }

  public static boolean isAdminMailEnabled() {
    return !DarkFeatures.getBoolean(ADMIN_MAIL_DISABLED);
  }

  public static int getAdminMailCycleCount() {
    return DarkFeatures.getInteger(ADMIN_MAIL_CYCLES, 1);
  }

  /**
   * Defaults to one day in nanoseconds, so it can be compared with differences of System.nanoTime
   * values.
   */
  public static long getCycleMailIntervalNanos() { // min interval between 2 cycle emails
    return DarkFeatures.getLong(ADMIN_MAIL_INTERVAL, TimeUnit.DAYS.toNanos(1));
  }

  public SyncCycleMails(StructureStatisticsManager statisticsManager,
    MailSender mailSender,
    UserUtil userUtil,
    UserManager userManager)
  {
    myStatisticsManager = statisticsManager;
    myMailSender = mailSender;
    myUserUtil = userUtil;
    myUserManager = userManager;
  }

  public void sendMails(SyncInstance instance1, SyncInstance instance2, Structure structure1, Structure structure2,
    boolean stopped, int maxAutosyncs)
  {
    Map<String, Object> params = createParams(instance1, instance2, structure1, structure2, stopped, maxAutosyncs);
    // If either instance's parameters cannot be added, no counters change and nothing is sent.
    if (params == null) return;

    CycleStats stats1 = recordCycle(instance1.getId());
    CycleStats stats2 = recordCycle(instance2.getId());

    long now = System.nanoTime();

    // Since | binds tighter than &&, this reads enabled && (x | y); the non-short-circuit |
    // evaluates both checks, so both instances' stats are stamped even when the first alone made
    // the mail due.
    if (isOwnerMailEnabled() && isTimeForOwnerMail(stats1, now) | isTimeForOwnerMail(stats2, now))
      sendOwnerMails(instance1, instance2, params);

    if (isAdminMailEnabled() && isTimeForAdminMail(stats1, now) | isTimeForAdminMail(stats2, now))
      sendAdminMails(params);
  }

  private Map<String, Object> createParams(SyncInstance instance1, SyncInstance instance2, Structure structure1,
    Structure structure2, boolean stopped,
    int maxAutosyncs)
  {
    Map<String, Object> params = new HashMap<>();
    params.put("stopped", stopped);
    params.put("maxAutosyncs", maxAutosyncs);

    // When both instances sit in the same structure, both write the shared "structure" key instead
    // of structure1 and structure2.
    boolean sameStructure = structure1.getId() == structure2.getId();
    if (!SyncMails
      .addInstanceParams(instance1, structure1, "instance1", "description1", "details1", "owner1", sameStructure ? "structure" : "structure1", params)) return null;

    if (!SyncMails
      .addInstanceParams(instance2, structure2, "instance2", "description2", "details2", "owner2", sameStructure ? "structure" : "structure2", params)) return null;
    return params;
  }

  private CycleStats recordCycle(long instanceId) {
    CycleStats stats = myCycleStats.get(instanceId);
    if (stats == null) {
      stats = new CycleStats();
      myCycleStats.put(instanceId, stats);
    }
    ++stats.count;
    return stats;
  }

  /**
   * Returns true and stamps the time on the first call, then only once the interval has passed;
   * with a one-day interval, a cycle 2 hours after the last owner mail sends nothing.
   */
  private static boolean isTimeForOwnerMail(CycleStats stats, long nowNanos) {
    long interval = getCycleMailIntervalNanos();
    if (!stats.ownerMailSent || nowNanos - stats.lastOwnerMailNanos >= interval) {
      stats.ownerMailSent = true;
      stats.lastOwnerMailNanos = nowNanos;
      return true;
    }
    return false;
  }

  private static boolean isTimeForAdminMail(CycleStats stats, long nowNanos) {
    int count = getAdminMailCycleCount();
    long interval = getCycleMailIntervalNanos();
    // With the cycle count set to 3, the first two cycles are only counted; the third sends a mail
    // and resets count to 0, so the next mail needs three more cycles and an elapsed interval.
    if (stats.count >= count && (!stats.adminMailSent || nowNanos - stats.lastAdminMailNanos >= interval)) {
      stats.adminMailSent = true;
      stats.count = 0;
      stats.lastAdminMailNanos = nowNanos;
      return true;
    }
    return false;
  }

  private void sendOwnerMails(SyncInstance instance1, SyncInstance instance2, Map<String, Object> params) {
    // Owners are looked up by user key and gathered in a set, so a user owning both instances gets
    // one mail; unknown keys are skipped.
    Collection<ApplicationUser> owners = getOwners(instance1, instance2);
    if (!owners.isEmpty()) {
      // The shared params map carries this flag, true for the owner batch and false for the admin
      // batch, so it is set before each batch.
      params.put("owners", true);
      for (ApplicationUser owner : owners) {
        sendMail(params, owner);
      }
      myStatisticsManager.addTotalCountAsync("sync.cycle.mail.owner");
    } else
      log.warn("Cannot send synchronizer cycle e-mail -- sync instances #{}, #{} don't have owners", instance1.getId(),
        instance2.getId());
  }

  private void sendAdminMails(Map<String, Object> params) {
    Collection<ApplicationUser> admins = myUserUtil.getJiraSystemAdministrators();
    if (admins != null && !admins.isEmpty()) {
      params.put("owners", false);
      for (ApplicationUser admin : admins) {
        if (admin != null) {
          sendMail(params, admin);
        }
      }
      myStatisticsManager.addTotalCountAsync("sync.cycle.mail.admin");
    } else {
      log.warn("Cannot send synchronizer cycle e-mail -- no system administrators");
    }
  }

  private void sendMail(Map<String, Object> params, ApplicationUser user) {
    // Inactive users are skipped and logged, yet the batch's statistics counter is still
    // incremented.
    if (user.isActive()) {
      myMailSender.sendMailNow(user, "sync-cycle", params);
    } else {
      log.info("Not sending cycle guard email to inactive user " + user.getName());
    }
  }

  private Collection<ApplicationUser> getOwners(SyncInstance... instances) {
    Set<ApplicationUser> owners = new HashSet<>();
    for (SyncInstance instance : instances) {
      ApplicationUser owner = myUserManager.getUserByKey(instance.getUserKey());
      if (owner != null) {
        owners.add(owner);
      }
    }
    return owners;
  }

  /**
   * Mutable per-instance record: cycles counted since the last admin mail, plus whether and when
   * owner and admin mails were last sent.
   */
  private static class CycleStats {
    public int count;
    public long lastOwnerMailNanos;
    public long lastAdminMailNanos;
    public boolean ownerMailSent;
    public boolean adminMailSent;
  }
}
