/*
 * Provides REST endpoints to create, rename, archive, fetch and search notes. The id "notes"
 * stands for a default note that is built from translated text rather than stored. It can be
 * fetched but not renamed or archived. After renaming or archiving, the note is read back from
 * storage, so the response shows the stored state, or 404 if no note is found. Search results keep
 * the searcher's groups and give each note name in HTML form built from the search text.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.itemproperty.note.Note;
import com.almworks.jira.structure.itemproperty.note.NoteSearchResults;
import com.almworks.jira.structure.itemproperty.note.NoteSearcher;
import com.almworks.jira.structure.itemproperty.note.Notes;
import com.almworks.jira.structure.itemproperty.note.StoredNoteManager;
import com.almworks.jira.structure.permissionscheme.PermissionSchemeManager;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestNote;
import com.almworks.jira.structure.rest.v2.data.RestNoteCreateRequest;
import com.almworks.jira.structure.rest.v2.data.RestNoteEditRequest;
import com.almworks.jira.structure.rest.v2.data.RestNoteSearchResults;
import com.almworks.jira.structure.util.NameSearcher;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/note")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class NoteResource extends AbstractStructurePluginResource {

  private final StoredNoteManager myStoredNoteManager;
  private final NoteSearcher myNoteSearcher;
  private final I18nHelper myI18nHelper;
  private final PermissionSchemeManager myPermissionSchemeManager;

  public NoteResource(StructurePluginHelper helper, StoredNoteManager storedNoteManager, NoteSearcher noteSearcher,
                      PermissionSchemeManager permissionSchemeManager) {
    super(helper);
    myStoredNoteManager = storedNoteManager;
    myNoteSearcher = noteSearcher;
    // This I18n helper is taken once, at construction; get() asks myHelper for one on each call.
    myI18nHelper = helper.getI18n();
    myPermissionSchemeManager = permissionSchemeManager;
  }


  @POST
  public Response create(RestNoteCreateRequest request) {
    // A structureId of 0 means no structure was given, and the note is not created.
    if(request.structureId==0)
      return badRequest(myI18nHelper.getText("s.w.notes.note.create-denied.no-structure"));
    Note note = myStoredNoteManager.createNote(request.name, request.structureId);
    return ok(RestNote.fromNote(note, myPermissionSchemeManager));
  }

  @PUT
  @Path("/{noteId}")
  public Response edit(@PathParam("noteId") String noteId, RestNoteEditRequest request) {
    // The default note id is refused before any storage call.
    if ("notes".equals(noteId))
      return badRequest(myI18nHelper.getText("s.w.notes.note.edit-denied.default"));
    myStoredNoteManager.renameNote(noteId, request.name);
    // Reads the note back after renaming, so a missing id ends in 404 rather than success.
    return getStoredNoteResponse(noteId);
  }

  @POST
  @Path("/{noteId}/archive")
  public Response archive(@PathParam("noteId") String noteId) {
    if ("notes".equals(noteId))
      return badRequest(myI18nHelper.getText("s.w.notes.note.archive-denied.default"));
    // The response is the reloaded note, as for renames.
    myStoredNoteManager.archiveNote(noteId);
    return getStoredNoteResponse(noteId);
  }

  private Response getStoredNoteResponse(String noteId) {
    final Note updatedNote = myStoredNoteManager.getNote(noteId);
    // Missing notes give 404 with the id in the message; otherwise the note is converted with the
    // permission scheme manager.
    return updatedNote != null ? ok(RestNote.fromNote(updatedNote, myPermissionSchemeManager)) : error(Response.Status.NOT_FOUND, myI18nHelper.getText("s.w.notes.note.not-found", noteId));
  }

  @GET
  @Path("/{noteId}")
  public Response get(@PathParam("noteId") String noteId) {
    final Note note;
    // The default note is built from the current user's I18n helper, not loaded from storage.
    if ("notes".equals(noteId))
      note = Notes.getDefaultNote(myHelper.getI18n());
    else
      note = myStoredNoteManager.getNote(noteId);
    return note != null ? ok(RestNote.fromNote(note, myPermissionSchemeManager)) : error(Response.Status.NOT_FOUND, myI18nHelper.getText("s.w.notes.note.not-found", noteId));
  }

  @GET
  @Path("/search")
  public RestNoteSearchResults search(@QueryParam("name") String name, @QueryParam("structureId") long structureId, @QueryParam("limit") Integer limit) {
    // A missing limit reaches the searcher as null; structureId defaults to 0 when the parameter
    // is absent.
    NoteSearchResults results = myNoteSearcher.search(name, structureId, limit);
    // One NameSearcher built from the search text is shared across all groups, so every name is
    // handled against the same text.
    NameSearcher ns = new NameSearcher(name);
    List<RestNoteSearchResults.RestNoteSearchGroup> restGroups = results.getGroups().stream()
      .map(group -> convertToRestSearchGroup(group, ns))
      .collect(Collectors.toList());
    return new RestNoteSearchResults(restGroups, results.isLimitExceeded());
  }

  private RestNoteSearchResults.RestNoteSearchGroup convertToRestSearchGroup(NoteSearchResults.NoteSearchGroup group, NameSearcher ns) {
    List<RestNoteSearchResults.RestNoteSearchItem> searchNotes = group.getNotes().stream()
      .map(note -> {
        // The HTML form of the name is computed from the search text and sent with the note data.
        String html = ns.wrapMatchHtml(note.getName());
        return RestNoteSearchResults.RestNoteSearchItem.fromNote(note, html, myPermissionSchemeManager);
      })
      .collect(Collectors.toList());
    // Group titles and the order of notes within each group are kept unchanged.
    return new RestNoteSearchResults.RestNoteSearchGroup(group.getTitle(), searchNotes);
  }

}
