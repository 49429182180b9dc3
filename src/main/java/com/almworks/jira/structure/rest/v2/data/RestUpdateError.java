/*
 * Describes a failed update in one of two forms. It is either an error built from a
 * StructureException or a list of interactions built from an Interaction's parameters. Each
 * factory fills only its own field and leaves the other null.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.action.Interaction;
import com.almworks.jira.structure.api.forest.action.InteractionParameter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestUpdateError {
  @XmlElement public RestError error;
  @XmlElement public List<RestInteraction> interactions;

  public static RestUpdateError error(StructureException exception) {
    RestUpdateError r = new RestUpdateError();
    r.error = RestError.fromException(exception);
    return r;
  }

  /**
   * Keeps the order given by getParameters. An interaction with no parameters gives an empty list,
   * not null.
   */
  public static RestUpdateError interaction(Interaction result) {
    RestUpdateError r = new RestUpdateError();
    r.interactions = new ArrayList<>();
    for (InteractionParameter p : result.getParameters())
      r.interactions.add(RestInteraction.fromParameter(p));
    return r;
  }
}
