/*
 * Holds the editable settings of one structure as a mutable bean that JAXB maps to a "structure"
 * XML element, with id and archived written as attributes. Callers set fields one by one. The
 * permission list is the one field with extra handling: its setter and clone both route it through
 * StructureUtil.copyPermissions, while its getter hands back the stored list itself. equals and
 * hashCode cover the same seven fields, so beans compare and hash by value.
 */
package com.almworks.jira.structure.structure;

import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.util.StructureUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "structure")
@XmlType(propOrder={"id", "name", "description",
  "owner", "permissions",
  "editRequiresParentIssuePermission",
  "archived"
})
public final class StructureBean implements Cloneable {
  private Long myId;
  private String myName;
  private String myDescription;

  private PermissionSubject myOwner;
  // Starts as an empty list so getPermissions keeps its @NotNull promise on a fresh bean;
  // setPermissions later replaces it with whatever copyPermissions returns.
  private List<PermissionRule> myPermissions = new ArrayList<>();

  private boolean myEditRequiresParentIssuePermission;
  private boolean myArchived;

  @XmlAttribute
  public Long getId() {
    return myId;
  }

  public void setId(@Nullable Long id) {
    myId = id;
  }

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String description) {
    myDescription = description;
  }

  @XmlElement
  public PermissionSubject getOwner() {
    return myOwner;
  }

  public void setOwner(PermissionSubject owner) {
    myOwner = owner;
  }

  @XmlElementRef
  @XmlElementWrapper(name = "permissions")
  @NotNull
  public List<PermissionRule> getPermissions() {
    // Returns the stored list, not a copy, so changes made through it change this bean.
    return myPermissions;
  }

  public void setPermissions(@Nullable Collection<? extends PermissionRule> permissions) {
    myPermissions = StructureUtil.copyPermissions(permissions);
  }

  public boolean isEditRequiresParentIssuePermission() {
    return myEditRequiresParentIssuePermission;
  }

  public void setEditRequiresParentIssuePermission(boolean editRequiresParentIssuePermission) {
    myEditRequiresParentIssuePermission = editRequiresParentIssuePermission;
  }

  @XmlAttribute
  public boolean isArchived() {
    return myArchived;
  }

  public void setArchived(boolean archived) {
    myArchived = archived;
  }

  public StructureBean clone() {
    try {
      // super.clone copies every field by reference; the next steps replace the owner and
      // permission list references so the clone does not point at this bean's owner object or list
      // field.
      StructureBean r = (StructureBean) super.clone();
      if (myOwner != null)
        r.myOwner = myOwner.clone();
      r.myPermissions = StructureUtil.copyPermissions(myPermissions);
      return r;
    } catch (CloneNotSupportedException e) {
      // Cannot happen because the class implements Cloneable, so Object.clone does not throw here.
      throw new AssertionError();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    StructureBean that = (StructureBean) o;

    if (myEditRequiresParentIssuePermission != that.myEditRequiresParentIssuePermission) return false;
    if (myArchived != that.myArchived) return false;
    if (myDescription != null ? !myDescription.equals(that.myDescription) : that.myDescription != null) return false;
    if (myId != null ? !myId.equals(that.myId) : that.myId != null) return false;
    if (myName != null ? !myName.equals(that.myName) : that.myName != null) return false;
    if (myOwner != null ? !myOwner.equals(that.myOwner) : that.myOwner != null) return false;
    // Lists compare element by element in order, so the same rules in another order make two beans
    // unequal.
    if (myPermissions != null ? !myPermissions.equals(that.myPermissions) : that.myPermissions != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Mixes exactly the fields that equals compares, so equal beans always get equal hashes; each
    // boolean adds 1 or 0.
    int result = myId != null ? myId.hashCode() : 0;
    result = 31 * result + (myName != null ? myName.hashCode() : 0);
    result = 31 * result + (myDescription != null ? myDescription.hashCode() : 0);
    result = 31 * result + (myOwner != null ? myOwner.hashCode() : 0);
    result = 31 * result + (myPermissions != null ? myPermissions.hashCode() : 0);
    result = 31 * result + (myEditRequiresParentIssuePermission ? 1 : 0);
    result = 31 * result + (myArchived ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    // Shows only id and name, e.g. "structure(null,Draft)" for a bean whose id was never set.
    return "structure(" + myId + "," + myName + ")";
  }
}
