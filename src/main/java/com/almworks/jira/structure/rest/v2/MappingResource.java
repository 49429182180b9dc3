/*
 * Maps a list of row ids into one or more forests. For each forest spec in the request, getMapping
 * takes the latest version of that forest and maps every requested row through a RowMapper made
 * for it. Results follow the order of the specs, and within each spec the order of request.rows.
 * The response echoes the requested rows and the current item version.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.rest.RestVersion;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.RowMapper;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestMappingRequest;
import com.almworks.jira.structure.rest.v2.data.RestMappingResponse;
import com.almworks.jira.structure.rest.v2.data.RestMappingResponse.MappingResponse;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/mapping")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class MappingResource extends AbstractStructurePluginResource {
  private final static Logger logger = LoggerFactory.getLogger(MappingResource.class);
  private final ForestService myForestService;
  private final RowManager myRowManager;
  private final ItemTracker myItemTracker;

  public MappingResource(StructurePluginHelper helper, ForestService forestService, RowManager rowManager, ItemTracker itemTracker) {
    super(helper);
    myForestService = forestService;
    myRowManager = rowManager;
    myItemTracker = itemTracker;
  }

  @POST
  public RestMappingResponse getMapping(RestMappingRequest request) throws StructureException {
    RestMappingResponse response = new RestMappingResponse();
    response.rows = request.rows;
    // Capacity matches the spec count, since exactly one MappingResponse is added per spec.
    response.mappings = new ArrayList<>(request.forestSpecs.size());
    // The item version is read once, before any forest is loaded.
    response.itemsVersion = RestVersion.fromModel(myItemTracker.getCurrentVersion());
    for (RestForestSpec spec : request.forestSpecs) {
      // Only the latest version of each forest is used; errors while loading a spec propagate as
      // StructureException and end the whole request.
      VersionedForest vf = myForestService.getForestSource(ForestSpec.fromRest(spec)).getLatest();
      RowMapper mapper = myRowManager.createMapper(vf.getForest());
      MappingResponse mr = new MappingResponse();
      response.mappings.add(mr);
      mr.forestSpec = spec;
      mr.mappedRows = new ArrayList<>();
      // Each forest is mapped against the same row list, so every mappedRows list has the same
      // length as request.rows.
      for (Long rowId : request.rows) {
        mr.mappedRows.add(mapper.mapRow(rowId));
      }
    }
    return response;
  }
}
