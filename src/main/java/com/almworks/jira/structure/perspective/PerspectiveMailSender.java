/*
 * Emails a shared perspective to a list of users. sendEmail loads the perspective, reads the
 * structure id from its primary panel spec, and, if one is found, looks up that structure for the
 * page title. When the caller has admin access to the structure and the global user-picker
 * permission, it first grants view access to recipients who lack it. One template-parameter map is
 * built and then sent unchanged to each recipient.
 */
package com.almworks.jira.structure.perspective;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.util.MailSender;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PerspectiveMailSender {
  private final PerspectiveManager myPerspectiveManager;
  private final StructureManager myStructureManager;
  private final MailSender myMailSender;
  private final StructurePluginHelper myHelper;

  public PerspectiveMailSender(PerspectiveManager perspectiveManager, StructureManager structureManager, MailSender mailSender, StructurePluginHelper helper) {
    myPerspectiveManager = perspectiveManager;
    myStructureManager = structureManager;
    myMailSender = mailSender;
    myHelper = helper;
  }

  /**
   * A missing perspective ends the call with ENTITY_NOT_EXISTS_OR_INACCESSIBLE before any mail is
   * sent; because the lookup goes through getPerspective, sharing also refreshes the perspective's
   * last-used time.
   */
  public void sendEmail(long perspectiveId, @NotNull List<ApplicationUser> recipients, @Nullable String message) throws StructureException {
    PerspectiveBean perspective = myPerspectiveManager.getPerspective(perspectiveId)
      .getOrThrow(() -> new StructureException(InternalErrors.ENTITY_NOT_EXISTS_OR_INACCESSIBLE, "perspective '" + perspectiveId + "' doesn't exist"));

    Map<String, Object> params = new HashMap<>();
    Long structureId = readStructureId(perspective.getSpec());
    if (structureId != null) {
      Structure structure = myStructureManager.getStructure(structureId, PermissionLevel.VIEW);
      // Permissions change only if the caller can both administer the structure and use the user
      // picker; otherwise mail is still sent, but recipients without access get no grant.
      if (myStructureManager.isAccessible(structureId, PermissionLevel.ADMIN)
        && myHelper.hasPermission(GlobalPermissionKey.USER_PICKER, StructureAuth.getUser())) {
        grantViewPermissions(structure, recipients);
      }

      // With a structure, the page title is the structure's name and highlightTitle is set;
      // without one, the title falls back to the fixed text Structure.
      params.put("highlightTitle", true);
      params.put("pageTitle", structure.getName());
    } else {
      params.put("pageTitle", "Structure");
    }

    params.put("actor", StructureAuth.getUser());
    params.put("perspectiveId", perspectiveId);
    // A null or empty message is replaced by the default sentence.
    params.put("message", StringUtils.defaultIfEmpty(message, "Take a look at this page."));

    for (ApplicationUser recipient : recipients) {
      myMailSender.sendMail(recipient, "shared-perspective", params);
    }
  }

  /**
   * Follows primary, then forestSpec, then structureId in the JSON spec; if any step is absent the
   * result is null. A present but non-numeric value becomes 0 through Jackson's asLong, and text
   * that cannot be parsed as JSON is reported as GENERIC_ERROR.
   */
  @Nullable
  private Long readStructureId(@NotNull String perspectiveSpec) throws StructureException {
    try {
      ObjectMapper mapper = new ObjectMapper();
      JsonNode root = mapper.readTree(perspectiveSpec);
      JsonNode path = root.path("primary").path("forestSpec").path("structureId");
      return path.isMissingNode() ? null : path.asLong();
    } catch (IOException e) {
      throw new StructureException(StructureErrors.GENERIC_ERROR, "Failed to get structure from perspective: " + e.getMessage());
    }
  }

  /**
   * Adds a VIEW rule for each recipient who does not already have at least VIEW on the structure
   * and whose rule is not already in the list, then saves the structure.
   */
  private void grantViewPermissions(@NotNull Structure structure, @NotNull List<ApplicationUser> recipients)
    throws StructureException {
    List<PermissionRule> permissions = structure.getPermissions();
    // Set copy for quick lookup of rules that are already present, so a recipient is not given a
    // duplicate rule.
    Set<PermissionRule> permissionSet = new HashSet<>(permissions);

    List<PermissionRule.SetLevel> newRules = recipients.stream()
      .filter(r -> !myStructureManager
        .getStructurePermission(structure.getId(), r)
        .includes(PermissionLevel.VIEW))
      .map(r -> new PermissionRule.SetLevel(new PermissionSubject.JiraUser(r), PermissionLevel.VIEW))
      .filter(p -> !permissionSet.contains(p))
      .collect(Collectors.toList());

    // New rules are put before the existing ones in the permission list.
    permissions.addAll(0, newRules);
    structure.setPermissions(permissions);
    structure.saveChanges();
  }
}
