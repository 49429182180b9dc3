/*
 * Holds a read-only snapshot of a structure's id, name, description, owner, permission rules,
 * edit-inheritance flag and archived flag. It is built either from a mutable StructureBean or from
 * a stored StructureAO row, turns back into a new StructureBean with toBean, and compares and
 * hashes by all seven fields.
 */
package com.almworks.jira.structure.structure;

import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.StructureAO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ImmutableStructureBean {
  private final long myId;
  private final String myName;
  private final String myDescription;
  private final PermissionSubject myOwner;
  private final List<PermissionRule> myPermissions;
  private final boolean myEditRequiresParentIssuePermission;
  private final boolean myArchived;

  public ImmutableStructureBean(StructureBean bean) {
    myId = StructureUtil.nnl(bean.getId());
    myName = bean.getName();
    myDescription = bean.getDescription();
    PermissionSubject owner = bean.getOwner();
    // The owner goes through PermissionSubject.clone and the rules through
    // StructureUtil.copyPermissions before the unmodifiable wrap, so the snapshot keeps its own
    // objects.
    myOwner = PermissionSubject.clone(owner);
    myPermissions = Collections.unmodifiableList(StructureUtil.copyPermissions(bean.getPermissions()));
    myEditRequiresParentIssuePermission = bean.isEditRequiresParentIssuePermission();
    myArchived = bean.isArchived();
  }

  ImmutableStructureBean(StructureAO ao) {
    myId = ao.getID();
    myName = ao.getName();
    myDescription = ao.getDescription();
    String owner = ao.getOwner();
    // The row stores the owner as a user name; a null name leaves the owner null.
    myOwner = owner == null ? null : new PermissionSubject.JiraUser(owner);
    myArchived = ao.isArchived();
    // Permissions come from the row's JSON column in the pre-6.0 format; when nothing decodes, the
    // list stays null and the flag false.
    V2StructurePermissions perms = V2StructurePermissions.decodePermissionsPre60(ao.getPermissionJSON());
    myPermissions = perms == null || perms.getPermissions() == null ? null : Collections.unmodifiableList(new ArrayList<PermissionRule>(perms.getPermissions()));
    // A null edit-inheritance value counts as false.
    myEditRequiresParentIssuePermission = perms != null && perms.getEditInheritance() != null && perms.getEditInheritance();
  }

  public long getId() {
    return myId;
  }

  public String getName() {
    return myName;
  }

  public String getDescription() {
    return myDescription;
  }

  @Nullable
  public PermissionSubject getOwner() {
    return myOwner;
  }

  /**
   * Unmodifiable when present, but null for a row whose JSON held no permission list.
   */
  public List<PermissionRule> getPermissions() {
    return myPermissions;
  }

  public boolean isEditRequiresParentIssuePermission() {
    return myEditRequiresParentIssuePermission;
  }

  public boolean isArchived() {
    return myArchived;
  }

  @NotNull
  public StructureBean toBean() {
    StructureBean bean = new StructureBean();
    bean.setId(myId);
    bean.setName(myName);
    bean.setDescription(myDescription);
    // The owner is cloned again so the new bean does not hold the snapshot's own owner object.
    bean.setOwner(PermissionSubject.clone(myOwner));
    bean.setPermissions(myPermissions);
    bean.setEditRequiresParentIssuePermission(myEditRequiresParentIssuePermission);
    bean.setArchived(myArchived);
    return bean;
  }

  @Override
  public String toString() {
    // Marked RO and limited to id and name.
    return "structure(RO," + myId + "," + myName + ")";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ImmutableStructureBean that = (ImmutableStructureBean) o;

    if (myEditRequiresParentIssuePermission != that.myEditRequiresParentIssuePermission) return false;
    if (myArchived != that.myArchived) return false;
    if (myId != that.myId) return false;
    if (myDescription != null ? !myDescription.equals(that.myDescription) : that.myDescription != null) return false;
    if (myName != null ? !myName.equals(that.myName) : that.myName != null) return false;
    if (myOwner != null ? !myOwner.equals(that.myOwner) : that.myOwner != null) return false;
    if (myPermissions != null ? !myPermissions.equals(that.myPermissions) : that.myPermissions != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit id into an int, then combines the same fields equals compares, so equal
    // snapshots hash equally.
    int result = (int) (myId ^ (myId >>> 32));
    result = 31 * result + (myName != null ? myName.hashCode() : 0);
    result = 31 * result + (myDescription != null ? myDescription.hashCode() : 0);
    result = 31 * result + (myOwner != null ? myOwner.hashCode() : 0);
    result = 31 * result + (myPermissions != null ? myPermissions.hashCode() : 0);
    result = 31 * result + (myEditRequiresParentIssuePermission ? 1 : 0);
    result = 31 * result + (myArchived ? 1 : 0);
    return result;
  }
}
