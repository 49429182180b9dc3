package com.almworks.structure.commons.permissions;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class PermissionUtils {
  /**
   * @return whether the rules give anyone besides the owner some access: a rule that sets a level
   * above none, or one that applies the permissions of another structure
   */
  public static boolean isShared(@Nullable List<PermissionRule> permissions) {
    if (permissions == null) return false;
    for (PermissionRule rule : permissions) {
      if (rule instanceof PermissionRule.ApplyStructure) return true;
      if (rule instanceof PermissionRule.SetLevel && ((PermissionRule.SetLevel) rule).getLevel() != PermissionLevel.NONE) return true;
    }
    return false;
  }
}
