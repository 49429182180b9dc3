/*
 * Serves the project picker: it returns projects the current user can view that are enabled in the
 * Structure configuration and match the query by name or key, split into a recent group and an
 * all-projects group. findProjects filters and sorts the full list once and works out a result
 * limit. searchProjects builds the recent group first, then fills what is left of the limit from
 * the remaining projects, leaving out those already shown as recent. Each group holds at most the
 * limit of items, with query matches wrapped in bold HTML, plus a footer telling how many are
 * shown out of how many matched.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v1.data.RestSearchGroup;
import com.almworks.jira.structure.rest.v1.data.RestSearchItem;
import com.almworks.jira.structure.rest.v1.data.RestSearchResult;
import com.almworks.jira.structure.util.NameSearcher;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.project.ProjectAction;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

@Path("/projects-picker")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ProjectPickerResource extends AbstractStructurePluginResource {
  /**
   * Caps the items per group when the limit applies; it is also the fallback when maxResults is
   * missing or not positive.
   */
  private static final int DEFAULT_MAX_RESULTS = 20;
  private final ProjectService myProjectService;
  private final UserProjectHistoryManager myProjectHistoryManager;
  private final StructureConfiguration myStructureConfiguration;
  private final AvatarService myAvatarService;

  public ProjectPickerResource(
    @NotNull StructurePluginHelper helper,
    @NotNull ProjectService projectService,
    @NotNull UserProjectHistoryManager projectHistoryManager,
    @NotNull StructureConfiguration structureConfiguration,
    @NotNull AvatarService avatarService)
  {
    super(helper);
    myProjectService = projectService;
    myProjectHistoryManager = projectHistoryManager;
    myStructureConfiguration = structureConfiguration;
    myAvatarService = avatarService;
  }

  @GET
  @AnonymousAllowed
  public Response findProjects(@QueryParam("query") String query, @QueryParam("maxResults") Integer maxResults,
    @DefaultValue("true") @QueryParam("applyLimit") Boolean applyLimit)
  {
    final NameSearcher searcher = new NameSearcher(query);
    List<Project> allProjects = getProjectsList(searcher, getAllVisibleProjects());
    // With applyLimit=false the limit is the number of matching projects, so every match fits; the
    // parameter defaults to true.
    int resultsLimit = applyLimit ? chooseResultsLimit(maxResults) : allProjects.size();
    return ok(searchProjects(searcher, resultsLimit, allProjects));
  }

  /**
   * maxResults is clamped into 1..20: null or 0 gives 20, 50 gives 20, and 5 stays 5.
   */
  private int chooseResultsLimit(Integer limit) {
    return (limit == null || limit <= 0) ? DEFAULT_MAX_RESULTS : Math.min(limit, DEFAULT_MAX_RESULTS);
  }

  private RestSearchResult searchProjects(@NotNull NameSearcher searcher, int resultLimit, List<Project> allProjects) {
    RestSearchResult result = new RestSearchResult();
    // Recent projects go through the same enabled and query filter and the same name sort, so the
    // recent group is ordered by name, not by recency.
    List<Project> recentProjects = getProjectsList(searcher, getRecentProjects());
    if (!recentProjects.isEmpty()) {
      result.groups.add(createProjectGroup(recentProjects, resultLimit, searcher, "s.manage.edit.select.projects.recent.label"));
      // The full recent count is subtracted even when the group showed fewer. With a limit of 20
      // and 25 recent matches, the group shows 20, the limit drops to -5 and no all-projects group
      // is added; with 3 recent matches, the other group gets up to 17.
      resultLimit -= recentProjects.size();
    }
    if(resultLimit > 0) {
      // Projects already in the recent group are removed by id, so none appears twice.
      final List<Project> filteredProjects = allProjects.stream().filter(removeProjects(recentProjects)).collect(Collectors.toList());
      if(!filteredProjects.isEmpty()) {
        result.groups.add(createProjectGroup(filteredProjects, resultLimit, searcher, "s.manage.edit.select.projects.all.label"));
      }
    }
    return result;
  }

  private List<Project> getRecentProjects() {
    return myProjectHistoryManager.getProjectHistoryWithPermissionChecks(ProjectAction.VIEW_PROJECT, myHelper.getUser());
  }

  private List<Project> getAllVisibleProjects() {
    final ServiceOutcome<List<Project>> allProjects = myProjectService.getAllProjectsForAction(myHelper.getUser(), ProjectAction.VIEW_PROJECT);
    // A failed lookup is treated as no projects rather than as an error response.
    if(allProjects.isValid()) return allProjects.get();
    return Collections.emptyList();
  }

  private Predicate<Project> removeProjects(List<Project> projects) {
    // Matching is by project id, so separate Project objects for the same project count as one.
    final Set<Long> ids = projects.stream().map(Project::getId).collect(Collectors.toSet());
    return p -> !ids.contains(p.getId());
  }

  private Predicate<Project> filterProjectNameOrKeyByQuery(NameSearcher searcher) {
    // When the searcher is not valid, every project passes this filter, and the picker lists all
    // enabled, visible projects.
    if (searcher.isValid()) {
      return p -> searcher.matches(p.getName()) || searcher.matches(p.getKey());
    } else {
      return p -> true;
    }
  }

  private Comparator<Project> getProjectNameSorter() {
    // Names are compared with the current user's collator, which gives locale-aware ordering.
    return Comparator.comparing(Project::getName, myHelper.getCollator(myHelper.getUser()));
  }

  private RestSearchGroup createProjectGroup(@NotNull List<Project> projects, int limit, @NotNull NameSearcher searcher, @NotNull String labelI18nMessageId)
  {
    RestSearchGroup restGroup = new RestSearchGroup();
    restGroup.items = projects.stream().limit(limit).map(p -> createProjectItem(p, searcher)).collect(Collectors.toList());

    restGroup.label = myHelper.getI18n().getText(labelI18nMessageId);
    // The footer reports showing out of total: 30 matches with a limit of 17 gives 17 of 30, and 5
    // matches with a limit of 20 gives 5 of 5.
    final int total = projects.size();
    final int showing = Math.min(total, limit);
    restGroup.footer = myHelper.getI18n().getText("s.manage.edit.select.projects.footer", showing, total, null);
    return restGroup;
  }


  private RestSearchItem createProjectItem(Project project, @NotNull NameSearcher searcher) {
    // The item id is the project id as a string, and the icon is the small project avatar URL.
    return new RestSearchItem(project.getId().toString(),
      project.getName(),
      null, createHTMLFromProject(project, searcher), null, myAvatarService.getProjectAvatarURL(project, Avatar.Size.SMALL).toString());
  }

  private String createHTMLFromProject(Project project, @NotNull NameSearcher searcher) {
    // The name and key are first formatted through the message, then query matches in that text
    // are wrapped in <b> tags.
    return searcher.wrapMatchHtml(myHelper.getI18n().getText("s.manage.edit.select.projects.html", project.getName(), project.getKey()), "<b>", "</b>");
  }

  @NotNull
  private List<Project> getProjectsList(@NotNull NameSearcher searcher, List<Project> projectsList)
  {
    // Disabled and non-matching projects are dropped before sorting, so only the matches get
    // sorted.
    return projectsList.stream()
      .filter(myStructureConfiguration::isProjectEnabled)
      .filter(filterProjectNameOrKeyByQuery(searcher))
      .sorted(getProjectNameSorter())
      .collect(Collectors.toList());
  }
}
