/*
 * Tells whether a rule list contains an apply-structure rule, which PermissionCalculator uses to
 * choose which statistics to record and whether to recalculate.
 */
package com.almworks.jira.structure.permissions;

import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.util.La;

import java.util.List;

public class PermissionUtil {

  /**
   * Only the ApplyStructure subtype yields true; set-level and null rules yield false.
   */
  private static final La<PermissionRule, Boolean> IS_APPLY_RULE = new La<PermissionRule, Boolean>() {
    @Override
    public Boolean la(PermissionRule rule) {
      return rule instanceof PermissionRule.ApplyStructure;
    }
  };

  public static boolean hasApplyRule(List<PermissionRule> permissions) {
    return IS_APPLY_RULE.find(permissions, true) != null;
  }
}
