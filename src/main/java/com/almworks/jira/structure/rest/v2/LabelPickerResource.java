/*
 * Returns label suggestions for a query. When customFieldId is given, the suggestions come from
 * that custom field; otherwise the overload without a field is used. In both cases the user is
 * taken from StructureAuth.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.Optional;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.Nullable;

@Path("/label-picker")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class LabelPickerResource extends AbstractStructurePluginResource {
  private final LabelManager myLabelManager;

  public LabelPickerResource(StructurePluginHelper helper, LabelManager labelManager) {
    super(helper);
    myLabelManager = labelManager;
  }

  @GET
  public Response findLabels(@QueryParam("query") @Nullable String query, @QueryParam("customFieldId") @Nullable Long customFieldId) {
    Set<String> suggestion = Optional.ofNullable(customFieldId)
      .map(cfId -> myLabelManager.getSuggestedLabels(StructureAuth.getUser(), null, cfId, query))
      .orElseGet(() -> myLabelManager.getSuggestedLabels(StructureAuth.getUser(), null, query));
    // The set may be empty; ok wraps it as is.
    return ok(suggestion);
  }
}
