/*
 * Search result for notes, split into titled groups whose items carry id, name, an html string and
 * the edit permission answer; hasMore marks that more matches exist than were returned.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.itemproperty.note.Note;
import com.almworks.jira.structure.permissionscheme.PermissionSchemeManager;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class RestNoteSearchResults {

    @XmlElement
    public List<RestNoteSearchGroup> groups;

    @XmlElement
    public boolean hasMore;

    public RestNoteSearchResults(List<RestNoteSearchGroup> groups, boolean hasMore) {
        this.groups = groups;
        this.hasMore = hasMore;
    }

    /**
     * A titled list of found notes, in the order the caller gives.
     */
    public static class RestNoteSearchGroup {

        @XmlElement
        public String title;

        @XmlElement
        public List<RestNoteSearchItem> notes;

        public RestNoteSearchGroup(String title, List<RestNoteSearchItem> notes) {
            this.title = title;
            this.notes = notes;
        }
    }

    /**
     * One found note; the html comes from the caller and is not derived from the note.
     */
    public static class RestNoteSearchItem {

        @XmlElement
        public String id;

        @XmlElement
        public String name;

        @XmlElement
        public String html;

        @XmlElement
        public RestNoteEditAllowedResponse editAllowedResponse;

        public RestNoteSearchItem(String id, String name, String html, RestNoteEditAllowedResponse editAllowedResponse) {
            this.id = id;
            this.name = name;
            this.html = html;
            this.editAllowedResponse = editAllowedResponse;
        }

        /**
         * Uses the raw note name, so unlike RestNote.fromNote an archived note gets no localized
         * name; edit permission is computed for each item through
         * RestNoteEditAllowedResponse.fromNote.
         */
        public static RestNoteSearchItem fromNote(Note note, String html, PermissionSchemeManager permissionSchemeManager) {

            return new RestNoteSearchItem(note.getId(), note.getName(), html, RestNoteEditAllowedResponse.fromNote(note, permissionSchemeManager));
        }
    }
}
