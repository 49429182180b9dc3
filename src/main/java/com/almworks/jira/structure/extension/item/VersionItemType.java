/*
 * Turns Jira project versions into items. Lookups go through VersionManager, and visibility rests
 * on Browse Projects permission for the version's project. The bulk filterInaccessible groups
 * versions by project so each project is checked once through StructurePluginHelper. filterDead
 * marks ids that no longer resolve, getField exposes version attributes with dates shifted for the
 * caller's time zone, and ordering follows the version sequence.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.StructureDateTimeService;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.DeadItemsCheckingItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VersionItemType implements StructureItemType<Version>, BulkAccessCheckingItemType, DeadItemsCheckingItemType, ExprEnabledStructureItemType<Version> {
  private final VersionManager myVersionManager;
  private final PermissionManager myPermissionManager;
  private final StructurePluginHelper myStructureHelper;

  public VersionItemType(VersionManager versionManager, PermissionManager permissionManager, StructurePluginHelper structureHelper) {
    myVersionManager = versionManager;
    myPermissionManager = permissionManager;
    myStructureHelper = structureHelper;
  }

  @Nullable
  @Override
  public Version accessItem(@NotNull ItemIdentity itemId) {
    // Non-version identities give null before the long id is read.
    if (!CoreIdentities.isVersion(itemId))
      return null;

    return myVersionManager.getVersion(itemId.getLongId());
  }

  @Override
  public boolean isVisible(@NotNull Version item, @Nullable ApplicationUser user) {
    // Checks Browse Projects on the version's project for the given user.
    return myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, item.getProjectObject(), user);
  }

  @Override
  public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector) {
    // Only version-type long ids take part; an empty selection returns at once.
    final LongSizedIterable versionIds = items.longIds("com.almworks.jira.structure:type-version");
    if (versionIds.size() == 0)
      return;

    final List<Version> versions = new ArrayList<Version>();
    final LongOpenHashSet projects = new LongOpenHashSet();
    for (LongIterator ii : versionIds) {
      // A version id that no longer resolves is reported inaccessible here, while filterDead
      // reports the same id as dead.
      Version version = myVersionManager.getVersion(ii.value());
      if (version == null) {
        inaccessibleCollector.add(CoreIdentities.version(ii.value()));
        continue;
      }

      final Long projectId = version.getProjectId();
      // Versions without a project id are neither checked nor added to the collector, so they stay
      // accessible.
      if (projectId == null) {
        continue;
      }
      versions.add(version);
      // Project ids go into a set so each project is checked once: five versions spread over two
      // projects lead to a single call covering two projects.
      projects.add(projectId);
    }

    LongOpenHashSet invisibleProjects = new LongOpenHashSet();
    // invisibleProjects is passed as the output set and read afterwards as the projects the user
    // cannot see under the given overrideSecurity.
    myStructureHelper.filterInvisibleProjects(projects, user, overrideSecurity, invisibleProjects);
    // No invisible projects means every collected version is accessible, so the second pass is
    // skipped.
    if (invisibleProjects.isEmpty())
      return;

    for (Version version : versions) {
      // Only versions whose project was reported invisible are added, as identities built from the
      // version.
      if (invisibleProjects.contains(version.getProjectId())) {
        inaccessibleCollector.add(CoreIdentities.version(version));
      }
    }
  }

  @Override
  public void filterDead(ItemIdentitySet items, ItemIdentitySet deadCollector) {
    LongSizedIterable versionIds = items.longIds("com.almworks.jira.structure:type-version");
    // Each id is looked up on its own; a null result marks it dead.
    for (LongIterator it : versionIds) {
      long id = it.value();
      Version version = myVersionManager.getVersion(id);
      if (version == null) {
        deadCollector.add(CoreIdentities.version(id));
      }
    }
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Version version, @NotNull String field,
    ExprFieldContext context)
  {
    switch (field) {
    case "project":
      // Returns the project as an item identity rather than a name, so expressions can follow it
      // to the project.
      return ExprValue.of(CoreIdentities.project(version.getProjectId()));
    case "name":
      return ExprValue.of(version.getName());
    case "description":
      return ExprValue.of(version.getDescription());
    case "isarchived":
      return ExprValue.of(version.isArchived());
    case "isreleased":
      return ExprValue.of(version.isReleased());
    case "releasedate":
      // Both dates go through shiftDate with the expression context's time zone; a missing date
      // gives null.
      return ExprValue.of(shiftDate(version.getReleaseDate(), context.getTimeZone()));
    case "startdate":
      return ExprValue.of(shiftDate(version.getStartDate(), context.getTimeZone()));
    default:
      return SpecialExprValue.UNDEFINED;
    }
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull Version version) {
    return version.getName();
  }

  @NotNull
  @Override
  public ComparableTuple getOrder(@NotNull Version item) {
    Long seq = item.getSequence();
    // Versions without a sequence sort as NIL.
    return seq == null ? ComparableTuple.NIL : ComparableTuple.of(seq);
  }

  @Nullable
  private Long shiftDate(Date date, TimeZone timeZone) {
    if (date == null)
      return null;
    // The millisecond timestamp is passed through the correction function StructureDateTimeService
    // builds for the given zone relative to the JVM's.
    return StructureDateTimeService.getTimestampCorrectionFunctionFromJVMTZ(timeZone).applyAsLong(date.getTime());
  }
}
