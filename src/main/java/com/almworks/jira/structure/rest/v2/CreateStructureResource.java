/*
 * REST endpoints used while creating a structure that look up candidates for sharing, projects,
 * agile boards and project fix versions. Each endpoint refuses unauthenticated callers with a
 * forbidden response. It then builds a RestSearchResult and appends to its groups list only the
 * Optional groups the searcher actually returns, so a search with no matches yields a result with
 * no groups rather than an error. The query text and maxResults are handed unchanged to
 * RestSubjectsSearcher, which does all the matching.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v1.data.RestSearchGroup;
import com.almworks.jira.structure.rest.v1.data.RestSearchResult;
import com.almworks.jira.structure.util.RestSubjectsSearcher;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

@Path("/create-structure")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class CreateStructureResource extends AbstractStructurePluginResource {
  /**
   * Shared searcher that performs every lookup; this resource only assembles the groups it returns
   * into one result.
   */
  private final RestSubjectsSearcher myRestSubjectsSearcher;

  public CreateStructureResource(@NotNull StructurePluginHelper helper,
      @NotNull RestSubjectsSearcher restSubjectsSearcher) {
    super(helper);
    myRestSubjectsSearcher = restSubjectsSearcher;
  }

  /**
   * Groups appear in a fixed order: the private option first, then project roles, then user
   * groups, each present only if its search returned a group.
   */
  @GET
  @Path("/share-with")
  public Response findSharingSubjects(@QueryParam("query") String query,
      @QueryParam("maxResults") Integer maxResults) {
    if (!myHelper.isAuthenticated()) {
      return forbidden();
    }
    RestSearchResult result = new RestSearchResult();
    matchWithPrivateOption(query, maxResults)
        .ifPresent((RestSearchGroup item) -> result.groups.add(item));

    myRestSubjectsSearcher.searchProjectRoles(query, maxResults)
        .ifPresent((RestSearchGroup matchingRoles) -> result.groups.add(matchingRoles));

    myRestSubjectsSearcher.searchGroups(query, maxResults)
        .ifPresent((RestSearchGroup matchingGroups) -> result.groups.add(matchingGroups));
    return ok(result);
  }

  @GET
  @Path("/projects")
  public Response findProjects(@QueryParam("query") String query,
      @QueryParam("maxResults") Integer maxResults) {
    if (!myHelper.isAuthenticated()) {
      return forbidden();
    }
    RestSearchResult result = new RestSearchResult();
    myRestSubjectsSearcher.findProjects(query, maxResults)
        .ifPresent(matchingProjects -> result.groups.add(matchingProjects));
    return ok(result);
  }

  @GET
  @Path("/agile-boards")
  public Response findAgileBoards(@QueryParam("query") String query,
                                  @QueryParam("maxResults") Integer maxResults) {
    if (!myHelper.isAuthenticated()) {
      return forbidden();
    }
    RestSearchResult result = new RestSearchResult();
    myRestSubjectsSearcher.searchAgileBoards(query, maxResults)
      .ifPresent(matchingBoards -> result.groups.add(matchingBoards));
    return ok(result);
  }

  @GET
  @Path("/versions")
  public Response findProjectVersions(@QueryParam("query") String query,
                                      @QueryParam("maxResults") Integer maxResults,
                                      @QueryParam("projectIds") String projectIds) {
    if (!myHelper.isAuthenticated()) {
      return forbidden();
    }
    RestSearchResult result = new RestSearchResult();
    // Turns a comma-separated id list into a set: null becomes an empty string and blank pieces
    // are dropped, so "10,,12" gives {10, 12}. A missing parameter gives an empty set, which is
    // still passed on to the searcher.
    Set<Long> projects = Stream.of(Optional.ofNullable(projectIds).orElse("")
      .split(",")).filter(StringUtils::isNotBlank).map((String str) -> Long.parseLong(str)).collect(Collectors.toSet());
    myRestSubjectsSearcher.searchProjectFixVersions(query, maxResults, projects)
      .ifPresent(matchingVersions -> result.groups.add(matchingVersions));
    return ok(result);
  }

  /**
   * Offers the fixed private sharing choice, with id private.nobody, a label from the i18n bundle
   * and null as its third argument. It is passed as a one-element candidate list to searchItems
   * together with the caller's query and maxResults, so the searcher decides whether it appears,
   * just as for the other groups.
   */
  private Optional<RestSearchGroup> matchWithPrivateOption(String query, Integer maxResults) {
    RestSubjectsSearcher.SearchItem privateSubject =
        new RestSubjectsSearcher.SearchItem("private.nobody",
            myHelper.getI18n().getText("s.tpl.step.general.share.private"), null);
    return myRestSubjectsSearcher.searchItems(query, maxResults,
        Collections.singletonList(privateSubject), null, null);
  }
}
