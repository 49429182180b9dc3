/*
 * Copies a Tempo team's id and name into a plain REST object; no other team data is carried.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.structure.commons.tempo.TempoTeam;

public class RestTempoTeam {
  public Integer id;
  public String name;

  public static RestTempoTeam fromTempoTeam(TempoTeam tempoTeam) {
    RestTempoTeam restTempoTeam = new RestTempoTeam();
    restTempoTeam.id = tempoTeam.getId();
    restTempoTeam.name = tempoTeam.getName();
    return restTempoTeam;
  }
}
