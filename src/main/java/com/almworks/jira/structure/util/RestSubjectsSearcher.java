/*
 * Builds the result groups for the subject pickers. Each search method gathers candidates from the
 * helper, the agile integration or the version manager into SearchItem values whose value is a
 * kind prefix plus an id or name, then passes them to searchItems with an i18n label and footer.
 * searchItems filters by label with a NameSearcher, caps the count and wraps what is left in a
 * RestSearchGroup. No state is shared between calls besides the injected services, so the methods
 * can be called in any order.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.rest.v1.data.RestSearchGroup;
import com.almworks.jira.structure.rest.v1.data.RestSearchItem;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.RapidView;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.roles.ProjectRole;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;
import java.util.stream.Collectors;

/**
 * Finds the subjects offered by the pickers of the new structure wizard: project roles, groups,
 * projects, agile boards and versions. Each search gives one group of items, or none if nothing
 * matches.
 */
public class RestSubjectsSearcher {
  /**
   * Used whenever maxResults is null, zero or negative.
   */
  private static final int DEFAULT_MAX_RESULTS = 20;

  private final StructurePluginHelper myHelper;
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final VersionManager myVersionManager;

  public RestSubjectsSearcher(StructurePluginHelper helper, GreenHopperIntegration greenHopperIntegration,
    VersionManager versionManager)
  {
    myHelper = helper;
    myGreenHopperIntegration = greenHopperIntegration;
    myVersionManager = versionManager;
  }

  @NotNull
  public Optional<RestSearchGroup> searchProjectRoles(@Nullable String query, @Nullable Integer maxResults) {
    List<SearchItem> items = new ArrayList<>();
    for (ProjectRole role : myHelper.getAvailableRoles()) {
      // The kind prefix keeps values of different kinds apart, so a role and a board with the same
      // id give different values; only the label is matched against the query.
      items.add(new SearchItem("role." + role.getId(), role.getName(), null));
    }
    return searchItems(query, maxResults, items, text("s.tpl.subjects.roles"), text("s.tpl.subjects.more"));
  }

  @NotNull
  public Optional<RestSearchGroup> searchGroups(@Nullable String query, @Nullable Integer maxResults) {
    List<SearchItem> items = new ArrayList<>();
    for (Group group : myHelper.getAvailableGroupsForCurrentUser()) {
      // Groups are keyed by name in the value, unlike the other kinds, which use numeric ids.
      items.add(new SearchItem("group." + group.getName(), group.getName(), null));
    }
    return searchItems(query, maxResults, items, text("s.tpl.subjects.groups"), text("s.tpl.subjects.more"));
  }

  /**
   * Projects where structure is enabled and that the user can see, matched by name or key.
   */
  @NotNull
  public Optional<RestSearchGroup> findProjects(@Nullable String query, @Nullable Integer maxResults) {
    List<SearchItem> items = new ArrayList<>();
    for (Project project : myHelper.getStructureProjectsForCurrentUser()) {
      // The key is put into the label so a query matches it too: "Demo (DEM)" is found by "dem" as
      // well as by "Demo".
      items.add(new SearchItem("project." + project.getId(), project.getName() + " (" + project.getKey() + ")", null));
    }
    return searchItems(query, maxResults, items, text("s.tpl.subjects.projects"), text("s.tpl.subjects.more"));
  }

  @NotNull
  public Optional<RestSearchGroup> searchAgileBoards(@Nullable String query, @Nullable Integer maxResults) {
    // Without rapid view support the result is the same empty Optional as for no matches, and the
    // integration is not asked for boards.
    if (!myGreenHopperIntegration.supportsRapidViews()) return Optional.empty();
    List<SearchItem> items = new ArrayList<>();
    for (RapidView view : myGreenHopperIntegration.getRapidViews(myHelper.getUser())) {
      items.add(new SearchItem("board." + view.getId(), view.getName(), null));
    }
    return searchItems(query, maxResults, items, text("s.tpl.subjects.boards"), text("s.tpl.subjects.more"));
  }

  /**
   * Versions of the given projects that the user can see structure in.
   */
  @NotNull
  public Optional<RestSearchGroup> searchProjectFixVersions(@Nullable String query, @Nullable Integer maxResults,
    @NotNull Set<Long> projectIds)
  {
    List<SearchItem> items = new ArrayList<>();
    for (Project project : myHelper.getStructureProjectsForCurrentUser()) {
      // Ids outside the user's structure projects are skipped silently, so such a project adds no
      // versions to the result.
      if (!projectIds.contains(project.getId())) continue;
      for (Version version : myVersionManager.getVersions(project.getId())) {
        items.add(new SearchItem("version." + version.getId(), version.getName(), null));
      }
    }
    return searchItems(query, maxResults, items, text("s.tpl.subjects.versions"), text("s.tpl.subjects.more"));
  }

  /**
   * The items whose label matches the query, in their order, at most maxResults of them (20 if
   * not given); the footer is set when some matching items were left out.
   *
   * @return the group, or empty if no item matches
   */
  @NotNull
  public Optional<RestSearchGroup> searchItems(@Nullable String query, @Nullable Integer maxResults,
    @NotNull List<SearchItem> items, @Nullable String label, @Nullable String footer)
  {
    NameSearcher searcher = new NameSearcher(query);
    // For example, maxResults 5 with 8 matches gives 5 items and the footer, while maxResults 0
    // falls back to 20.
    int limit = maxResults == null || maxResults <= 0 ? DEFAULT_MAX_RESULTS : maxResults;
    List<SearchItem> matching = items.stream().filter(item -> searcher.matches(item.getLabel())).collect(Collectors.toList());
    // An empty Optional, not a group with no items, lets callers leave out the whole section.
    if (matching.isEmpty()) return Optional.empty();
    // The footer is set only when matches exceed the limit: exactly 20 matches with the default
    // limit show all 20 and no footer.
    RestSearchGroup group = new RestSearchGroup(label, matching.size() > limit ? footer : null);
    for (SearchItem item : matching.subList(0, Math.min(limit, matching.size()))) {
      // The highlighted HTML comes from the same searcher that did the filtering, so the bold
      // parts agree with why the item matched.
      group.items.add(new RestSearchItem(item.getValue(), item.getLabel(), null,
        searcher.wrapMatchHtml(item.getLabel()), null, item.getIcon()));
    }
    return Optional.of(group);
  }

  private String text(String key) {
    return myHelper.getI18n().getText(key);
  }

  /**
   * An immutable value, label and optional icon; every item built in this class has no icon.
   */
  public static class SearchItem {
    private final String myValue;
    private final String myLabel;
    private final String myIcon;

    public SearchItem(@NotNull String value, @NotNull String label, @Nullable String icon) {
      myValue = value;
      myLabel = label;
      myIcon = icon;
    }

    public String getValue() {
      return myValue;
    }

    public String getLabel() {
      return myLabel;
    }

    public String getIcon() {
      return myIcon;
    }
  }
}
