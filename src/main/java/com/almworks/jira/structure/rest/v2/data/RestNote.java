/*
 * JAXB view of a note: id, display name, archived flag and whether the current user may edit it.
 * fromNote builds it from a Note, localizing the name of archived notes and handing the edit check
 * to RestNoteEditAllowedResponse.fromNote.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.itemproperty.note.Note;
import com.almworks.jira.structure.permissionscheme.PermissionSchemeManager;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestNote {

    @XmlElement
    public String id;

    @XmlElement
    public String name;

    @XmlElement
    public boolean archived;

    @XmlElement
    public RestNoteEditAllowedResponse editAllowedResponse;

    public RestNote(String id, String name, boolean archived, RestNoteEditAllowedResponse editAllowedResponse) {
        this.id = id;
        this.name = name;
        this.archived = archived;
        this.editAllowedResponse = editAllowedResponse;
    }

    public static RestNote fromNote(Note note, PermissionSchemeManager permissionSchemeManager) {

        // Archived notes get a display name from the localized text keyed
        // s.w.notes.note.archived-name with the raw name as argument; other notes keep the raw
        // name, while archived is still taken from the note itself.
        String name = note.isArchived() ? StructureUtil.getTextInCurrentUserLocale("s.w.notes.note.archived-name", note.getName()) : note.getName();

        RestNoteEditAllowedResponse response = RestNoteEditAllowedResponse.fromNote(note, permissionSchemeManager);

        return new RestNote(note.getId(), name, note.isArchived(), response);
    }
}
