/*
 * Holds a view's id, name, description, owner and permission rules as plain properties; the
 * setters don't check their values.
 */
package com.almworks.jira.structure.api.view;

import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.util.StructureUtil;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The stored data of a view that decides who may access it.
 */
public class StructureViewBean {
  private Long myId;
  private String myName;
  private String myDescription;
  private PermissionSubject myOwner;
  private List<PermissionRule> myPermissions = new ArrayList<>();

  public Long getId() {
    return myId;
  }

  public void setId(Long id) {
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

  @Nullable
  public PermissionSubject getOwner() {
    return myOwner;
  }

  public void setOwner(@Nullable PermissionSubject owner) {
    myOwner = owner;
  }

  /**
   * Returns the bean's own list, not a copy, so changes to it change the bean.
   */
  public List<PermissionRule> getPermissions() {
    return myPermissions;
  }

  public void setPermissions(@Nullable Collection<? extends PermissionRule> permissions) {
    // Builds a new list of cloned rules and skips null entries, so later changes to the caller's
    // collection or its rules don't reach the bean; null gives an empty list.
    myPermissions = StructureUtil.copyPermissions(permissions);
  }
}
