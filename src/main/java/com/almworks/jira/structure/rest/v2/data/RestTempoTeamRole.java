/*
 * Copies a Tempo team role's id and name into a plain REST object; no other role data is carried.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.structure.commons.tempo.TempoTeamRole;

public class RestTempoTeamRole {
  public Integer id;
  public String name;

  public static RestTempoTeamRole fromTempoTeamRole(TempoTeamRole tempoTeamRole) {
    RestTempoTeamRole restTempoTeamRole = new RestTempoTeamRole();
    restTempoTeamRole.id = tempoTeamRole.getId();
    restTempoTeamRole.name = tempoTeamRole.getName();
    return restTempoTeamRole;
  }
}
