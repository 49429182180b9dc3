/*
 * Follows a note through its life: alice creates it on her own structure, renames it, finds it by
 * a random word and archives it, while bob, who cannot view the structure, is shown to find, read
 * and change nothing. A second test covers refused requests: a note without a structure, changes
 * to the default note "notes", and unknown ids.
 */
package com.almworks.jira.structure.rest.v2;

import org.junit.Test;

import java.net.http.HttpResponse;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static host.RunningHost.createStructure;
import static host.RunningHost.get;
import static host.RunningHost.request;
import static org.junit.Assert.*;

public class NoteResourceTest {
  private static final String NOTE = "/rest/structure/2.0/note";

  @Test
  public void notesOfAStructureAreCreatedRenamedFoundAndArchived() {
    long structure = createStructure("alice");
    // Eight random characters make the names and the search unique, so notes left by earlier runs
    // don't match.
    String word = UUID.randomUUID().toString().substring(0, 8);
    HttpResponse<String> created = request("POST", NOTE, "alice", "{\"name\":\"Plan " + word + "\",\"structureId\":" + structure + "}");
    assertEquals(created.body(), 200, created.statusCode());
    assertTrue(created.body(), created.body().contains("\"allowed\":true"));
    // The note id is taken from the first quoted id value in the creation response; every later
    // call addresses the note by it.
    Matcher m = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(created.body());
    assertTrue(m.find());
    String id = m.group(1);

    HttpResponse<String> renamed = request("PUT", NOTE + "/" + id, "alice", "{\"name\":\"Goals " + word + "\"}");
    assertTrue(renamed.body(), renamed.body().contains("\"name\":\"Goals " + word + "\""));
    String search = NOTE + "/search?name=" + word + "&structureId=" + structure;
    HttpResponse<String> found = get(search, "alice");
    assertTrue(found.body(), found.body().contains("Notes of this structure") && found.body().contains(id)
      && found.body().contains("<b>" + word + "</b>"));
    // bob may not view the structure, so neither find, read, rename nor archive its notes
    assertFalse(get(search, "bob").body().contains(id));
    assertEquals(404, get(NOTE + "/" + id, "bob").statusCode());
    // bob's rename and archive responses are not checked; reading the note back as alice shows
    // they changed nothing.
    request("PUT", NOTE + "/" + id, "bob", "{\"name\":\"taken\"}");
    request("POST", NOTE + "/" + id + "/archive", "bob", null);
    assertTrue(get(NOTE + "/" + id, "alice").body().contains("\"name\":\"Goals " + word + "\",\"archived\":false"));

    HttpResponse<String> archived = request("POST", NOTE + "/" + id + "/archive", "alice", null);
    assertTrue(archived.body(), archived.body().contains("\"archived\":true") && archived.body().contains("(archived)"));
    assertFalse(get(search, "alice").body().contains(id));
    // an archived note is no longer edited
    request("PUT", NOTE + "/" + id, "alice", "{\"name\":\"again\"}");
    assertTrue(get(NOTE + "/" + id, "alice").body().contains("Goals " + word + " (archived)"));
  }

  @Test
  public void refusesNotesWithoutStructureAndChangesOfTheDefaultNote() {
    // A structureId of 0 counts as no structure and is refused with 400.
    assertEquals(400, request("POST", NOTE, "alice", "{\"name\":\"x\",\"structureId\":0}").statusCode());
    // "notes" is the id of the default note, which can be read but neither renamed nor archived.
    assertEquals(400, request("PUT", NOTE + "/notes", "alice", "{\"name\":\"x\"}").statusCode());
    assertEquals(400, request("POST", NOTE + "/notes/archive", "alice", null).statusCode());
    assertTrue(get(NOTE + "/notes", "alice").body().contains("\"name\":\"Note\""));
    assertEquals(404, get(NOTE + "/dc_note_999999", "alice").statusCode());
    assertEquals(404, request("PUT", NOTE + "/bogus", "alice", "{\"name\":\"x\"}").statusCode());
  }
}
