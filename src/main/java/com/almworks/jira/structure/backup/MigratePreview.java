/*
 * Describes one structure found in a backup for a migration preview: its id, name, size, owner,
 * project keys, the extra data it carries and whether it would overwrite an existing structure.
 * The reading side fills it through setters, and the has-flags can only be switched on.
 * getComparator orders a list of previews by name.
 */
package com.almworks.jira.structure.backup;

import com.almworks.jira.structure.api.util.StructureUtil;

import java.text.Collator;
import java.util.Comparator;
import java.util.Set;

public class MigratePreview {
  private long myId;
  private String myName;
  private int myItemCount;
  private boolean myHasSynchronizers;
  private boolean myHasManualAdjustments;
  /**
   * Stays null until setProjectKeys is called; getProjectKeys returns it as stored.
   */
  private Set<String> myProjectKeys;
  private boolean myHasHistory;
  private boolean myHasGenericItemHistory;
  /**
   * Zero means there is no overwrite target, and isOverwrite tests exactly this.
   */
  private long myOverwriteId;
  private boolean myOverwriteByName;
  /**
   * Projects and permissions count as resolved until told otherwise, while myOwnerResolved starts
   * false and becomes true only through setOwner.
   */
  private boolean myProjectsResolved = true;

  private String myOwnerKey;
  private boolean myPermissionsResolved = true;
  private boolean myOwnerResolved;
  private String myDescription;
  private boolean myArchived;

  public void setHasSynchronizers() {
    myHasSynchronizers = true;
  }

  public void setHasManualAdjustments() {
    myHasManualAdjustments = true;
  }

  public void setHasHistory() {
    myHasHistory = true;
  }

  public void setHasGenericItemHistory() {
    myHasGenericItemHistory = true;
  }

  public long getId() {
    return myId;
  }

  public String getName() {
    return StructureUtil.nn(myName);
  }

  public String getDescription() {
    return StructureUtil.nn(myDescription);
  }

  public boolean isArchived() {
    return myArchived;
  }

  public int getItemCount() {
    return myItemCount;
  }

  public boolean hasSynchronizers() {
    return myHasSynchronizers;
  }

  public boolean hasManualAdjustments() {
    return myHasManualAdjustments;
  }

  public Set<String> getProjectKeys() {
    return myProjectKeys;
  }

  public boolean hasHistory() {
    return myHasHistory;
  }

  public boolean hasGenericItemHistory() {
    return myHasGenericItemHistory;
  }

  /**
   * overwriteByName is stored next to the id; passing id 0 makes isOverwrite false whatever the
   * flag says.
   */
  public void setOverwriteId(long id, boolean overwriteByName) {
    myOverwriteId = id;
    myOverwriteByName = overwriteByName;
  }

  public long getOverwriteId() {
    return myOverwriteId;
  }

  public boolean isOverwrite() {
    return myOverwriteId != 0;
  }

  public boolean isOverwriteByName() {
    return myOverwriteByName;
  }

  public boolean isProjectsResolved() {
    return myProjectsResolved;
  }

  public void setProjectsResolved(boolean projectsResolved) {
    myProjectsResolved = projectsResolved;
  }

  public void setName(String name) {
    myName = name;
  }

  public void setId(long id) {
    myId = id;
  }

  public void setItemCount(int issuesCount) {
    myItemCount = issuesCount;
  }

  public void setProjectKeys(Set<String> projectKeys) {
    myProjectKeys = projectKeys;
  }

  public void setOwner(String key, boolean resolved) {
    myOwnerKey = key;
    myOwnerResolved = resolved;
  }

  public void setPermissionsResolved(boolean permissionsResolved) {
    myPermissionsResolved = permissionsResolved;
  }

  public boolean isOwnerResolved() {
    return myOwnerResolved;
  }

  public String getOwnerKey() {
    return StructureUtil.nn(myOwnerKey);
  }

  public boolean isPermissionsResolved() {
    return myPermissionsResolved;
  }

  public void setDescription(String description) {
    this.myDescription = description;
  }

  public void setArchived(boolean archived) {
    this.myArchived = archived;
  }

  /**
   * Orders by name with the given Collator and puts null previews last. The same reference
   * compares equal at once, so two nulls give 0. For example, with a case-insensitive collator the
   * names 'beta' and 'Alpha' sort as Alpha, beta, and a null entry follows both.
   */
  public static Comparator<MigratePreview> getComparator(final Collator collator) {
    return new Comparator<MigratePreview>() {
      @Override
      public int compare(MigratePreview o1, MigratePreview o2) {
        if (o1 == o2)
          return 0;
        if (o1 == null)
          return 1;
        if (o2 == null)
          return -1;
        return collator.compare(o1.getName(), o2.getName());
      }
    };
  }
}
