/*
 * Answer to whether the current user may edit a note, with an optional reason text. fromNote
 * decides: archived notes are refused with a localized reason, and any other note is checked
 * against the EDIT level of its permission scheme for the user from StructureAuth.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.itemproperty.note.Note;
import com.almworks.jira.structure.permissionscheme.BasicPermissionSchemeLevel;
import com.almworks.jira.structure.permissionscheme.PermissionCheckResult;
import com.almworks.jira.structure.permissionscheme.PermissionScheme;
import com.almworks.jira.structure.permissionscheme.PermissionSchemeManager;

import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

public class RestNoteEditAllowedResponse {

    @XmlElement
    public boolean allowed;

    @XmlElement
    public String reason;

    public RestNoteEditAllowedResponse(boolean allowed, String reason) {
        this.allowed = allowed;
        this.reason = reason;
    }

    /**
     * Leaves reason null; used where no explanation is available.
     */
    public RestNoteEditAllowedResponse(boolean allowed) {
        this(allowed, null);
    }

    /**
     * Checks the archive state first, so an archived note is refused without looking up its
     * permission scheme.
     */
    public static RestNoteEditAllowedResponse fromNote(@NotNull Note note, @NotNull PermissionSchemeManager permissionSchemeManager) {
        if (note.isArchived()) {
            return new RestNoteEditAllowedResponse(false, StructureUtil.getTextInCurrentUserLocale("s.w.notes.note.edit-denied.archived"));
        }
        try {
            PermissionScheme permissionScheme = permissionSchemeManager.getPermissionScheme(note.getPermissionSchemeSpec());
            PermissionCheckResult checkResult = permissionScheme.checkPermission(BasicPermissionSchemeLevel.EDIT, StructureAuth.getUser());
            // Both the flag and the reason come from the check result, so a refusal carries the
            // scheme's own error text.
            return new RestNoteEditAllowedResponse(checkResult.hasPermission(), checkResult.getError());
        } catch (IllegalArgumentException e) {
            // the permission scheme could not be checked; editing is denied
            return new RestNoteEditAllowedResponse(false);
        }
    }
}
