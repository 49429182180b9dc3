/*
 * Converts permission rules and an edit-inheritance flag to and from the older JSON layout that
 * the Pre60 methods write and read. On the way out the AUTOMATE level is written as
 * EDIT_GENERATORS, and on the way in EDIT_GENERATORS is turned back into AUTOMATE; every other
 * rule passes through unchanged. Empty values are kept as null so that the NON_NULL setting leaves
 * them out of the JSON entirely.
 */
package com.almworks.jira.structure.structure;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.util.StructureUtil;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "old-structure-permissions")
@XmlType(name = "old-structure-permissions", propOrder = {"permissions", "editInheritance"})
@JsonSerialize(include= JsonSerialize.Inclusion.NON_NULL)
public class V2StructurePermissions {
  private List<PermissionRule> myPermissions;
  private boolean myEditInheritance;

  @XmlElementRef
  @XmlElementWrapper(name = "permissions")
  public List<PermissionRule> getPermissions() {
    // Returns null when no rules were stored, otherwise the result of copyPermissions.
    return myPermissions == null ? null : StructureUtil.copyPermissions(myPermissions);
  }

  public void setPermissions(@Nullable Collection<? extends PermissionRule> permissions) {
    // An empty or null collection is stored as null, so the "permissions" key is left out of the
    // JSON.
    myPermissions = permissions != null && !permissions.isEmpty() ? StructureUtil.copyPermissions(permissions) : null;
  }

  @XmlAttribute(name = "editInheritance")
  public Boolean getEditInheritance() {
    // false is reported as null, so the attribute appears only when the flag is set.
    return myEditInheritance ? true : null;
  }

  public void setEditInheritance(Boolean editInheritance) {
    myEditInheritance = editInheritance != null && editInheritance;
  }

  private static final ObjectMapper MAPPER = new ObjectMapper();

  @Nullable
  public static String encodePermissionsPre60(@NotNull List<PermissionRule> permissions, boolean editInheritance) {
    // With no rules and no flag there is nothing to store, and null is returned instead of an
    // empty JSON object.
    if (permissions.isEmpty() && !editInheritance)
      return null;

    V2StructurePermissions v = new V2StructurePermissions();
    // Example: a SetLevel rule granting some user AUTOMATE is written with EDIT_GENERATORS;
    // decodePermissionsPre60 maps it back.
    v.setPermissions(replaceLevel(permissions, PermissionLevel.AUTOMATE, PermissionLevel.EDIT_GENERATORS));
    v.setEditInheritance(editInheritance);

    return StructureUtil.toJson(v, MAPPER);
  }

  @Nullable
  public static V2StructurePermissions decodePermissionsPre60(String permissionRulesJSON) {
    // Null or empty text decodes to null without being parsed.
    if (StringUtils.isEmpty(permissionRulesJSON))
      return null;
    
    V2StructurePermissions v = StructureUtil.fromJson(permissionRulesJSON, V2StructurePermissions.class, MAPPER);
    if (v != null) {
      v.setPermissions(replaceLevel(v.getPermissions(), PermissionLevel.EDIT_GENERATORS, PermissionLevel.AUTOMATE));
    }
    return v;
  }

  private static List<PermissionRule> replaceLevel(@Nullable List<PermissionRule> permissions, @NotNull PermissionLevel toReplace, @NotNull PermissionLevel replaceWith)
  {
    if (permissions == null)
      return null;

    // Keeps the order and count of rules; only rules with the matched level are replaced.
    return permissions.stream().map(rule -> replaceLevel(rule, toReplace, replaceWith)).collect(Collectors.toList());
  }

  @Contract("null, _, _ -> null; !null, _, _ -> !null")
  private static PermissionRule replaceLevel(PermissionRule rule, @NotNull PermissionLevel toReplace, @NotNull PermissionLevel replaceWith) {
    // Only SetLevel rules carry a level; a null rule fails instanceof and comes back as null, as
    // the contract states, and a replaced rule keeps its subject.
    if (rule instanceof PermissionRule.SetLevel) {
      PermissionRule.SetLevel setLevel = (PermissionRule.SetLevel) rule;
      if (setLevel.getLevel() == toReplace) {
        return new PermissionRule.SetLevel(setLevel.getSubject(), replaceWith);
      }
    }

    return rule;
  }
}
