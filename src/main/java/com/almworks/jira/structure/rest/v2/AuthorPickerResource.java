/*
 * Backs author pickers through three endpoints. The root GET searches users, groups and project
 * roles for a query and returns up to a limit of each as labeled RestSearchGroups. /users resolves
 * comma-separated user keys to maps holding name, display name and avatar. project-role/{key}
 * looks up a role by id or by name. Each search kind goes through addSearchGroup, which filters
 * with a NameSearcher built from the quoted, case-insensitive query, optionally sorts by name,
 * truncates to the limit and adds a "more" footer when items were cut. Which groups and roles are
 * offered depends on whether a user is logged in.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.util.TypeUtils;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v1.data.RestProjectRole;
import com.almworks.jira.structure.rest.v1.data.RestSearchGroup;
import com.almworks.jira.structure.rest.v1.data.RestSearchItem;
import com.almworks.jira.structure.rest.v1.data.RestSearchResult;
import com.almworks.jira.structure.util.NameSearcher;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * REST endpoint for picking users, groups and project roles.
 */
@Path("/author-picker")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class AuthorPickerResource extends AbstractStructurePluginResource {
  /**
   * Per-group item count used when the request gives no positive limit.
   */
  private static final int SHOWN_ITEMS_LIMIT = 10;

  private final UserSearchService myUserSearchService;
  private final GroupManager myGroupManager;
  private final GlobalPermissionManager myGlobalPermissionManager;

  public AuthorPickerResource(StructurePluginHelper helper, UserSearchService userSearchService,
                              GroupManager groupManager,
                              GlobalPermissionManager globalPermissionManager)
  {
    super(helper);
    myUserSearchService = userSearchService;
    myGroupManager = groupManager;
    myGlobalPermissionManager = globalPermissionManager;
  }

  @GET
  public Response getUserEntities(@QueryParam("query") @Nullable String query,
    @QueryParam("noRoles") @Nullable Boolean noRoles, @QueryParam("noUsers") @Nullable Boolean noUsers,
    @QueryParam("limit") @Nullable Integer limit)
  {
    RestSearchResult result = new RestSearchResult();

    final NameSearcher ns;
    try {
      // Pattern.quote makes the trimmed query match literally, so characters such as '.' or '*' in
      // a name are not treated as regex syntax.
      ns = new NameSearcher(Pattern.compile(Pattern.quote(TypeUtils.nn(query).trim()), Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE));
    } catch (PatternSyntaxException ex) {
      // A pattern that fails to compile yields an empty result with status 200 rather than an
      // error.
      return ok(result);
    }
    I18nHelper i18n = myHelper.getI18n();

    // A zero, negative or missing limit falls back to 10.
    limit = limit != null && limit > 0 ? limit : SHOWN_ITEMS_LIMIT;
    if (noUsers == null || !noUsers) {
      // Users are searched with the current user's service context, which also decides whether
      // email addresses may appear in the item labels.
      JiraServiceContext jiraContext = new JiraServiceContextImpl(myHelper.getUser());
      boolean canShowEmails = myUserSearchService.canShowEmailAddresses(jiraContext);

      // one extra user is requested to tell whether there are more results than shown
      addSearchGroup(myUserSearchService.findUsers(jiraContext, query, ALL_USERS_SORTED.apply(limit + 1)), limit,
        StringUtils.isEmpty(query) ? null : u -> ns.matches(u.getUsername()) || ns.matches(u.getDisplayName()) || ns.matches(u.getEmailAddress()),
        null,
        user -> item("author:" + user.getKey(), user.getDisplayName(), Util.userLabel(user, canShowEmails), ns)
        ,
        i18n.getText("sw.column.worklogged.select.users.label"), i18n.getText("s.w.user-picker.more"), result.groups);
    }

    // Groups are searched even when noUsers or noRoles is set, and the filtered list is sorted by
    // group name.
    addSearchGroup(getAvailableGroups(), limit,
      StringUtils.isEmpty(query) ? null : g -> ns.matches(g.getName()),
      Group::getName,
      group -> item("group:" + group.getName(), group.getName(), group.getName(), ns),
      i18n.getText("sw.column.worklogged.select.groups.label"), i18n.getText("s.w.user-picker.more"), result.groups);

    // Roles are offered only to a logged-in user, and only when noRoles is not true.
    if ((noRoles == null || !noRoles) && myHelper.getUser() != null) {
      addSearchGroup(myHelper.getAvailableRoles(), limit,
        StringUtils.isEmpty(query) ? null : role -> ns.matches(role.getName()),
        ProjectRole::getName,
        role -> item("role:" + role.getId().toString(), role.getName(), role.getName(), ns),
        i18n.getText("sw.column.worklogged.select.roles.label"), i18n.getText("s.w.user-picker.more"), result.groups);
    }
    return ok(result);
  }

  /**
   * Builds user search parameters with the given result cap; the other arguments are passed as
   * fixed values.
   */
  private static final Function<Integer, UserSearchParams> ALL_USERS_SORTED =
    maxResults -> new UserSearchParams(true, true, true, true, null, null, maxResults, true, false);

  private static final String USER_KEY = "key";
  private static final String USER_NAME = "name";
  private static final String USER_DISPLAYNAME = "displayName";
  private static final String USER_AVATARURL = "avatarUrl";

  @GET
  @Path("/users")
  public Response getUsers(@QueryParam("keys") String keys) {
    final ApplicationUser currentUser = myHelper.getUser();
    // The user picker permission is checked before the keys are looked at, so without it even an
    // empty request is refused.
    final boolean canSeeUsers = myGlobalPermissionManager.hasPermission(GlobalPermissionKey.USER_PICKER, currentUser);
    if (!canSeeUsers) {
      return forbidden();
    }
    if (keys == null || keys.isEmpty()) {
      return ok(Collections.emptyList());
    }
    String baseUrl = StructureUtil.getBaseUrl();
    // One timestamp is shared by every avatar URL in this reply and appended as the ts parameter.
    long ts = System.currentTimeMillis();
    String anonymousAvatarUrl = CommonUtil.getAnonymousAvatarUrl(baseUrl);
    I18nHelper i18nHelper = myHelper.getI18n(currentUser);

    // Blank entries, as in "a,,b", are dropped. Keys are not trimmed, so " a" is looked up as
    // written.
    String[] userKeys = keys.split(",");
    List<Map<String, String>> users = Arrays.stream(userKeys)
      .filter(StringUtils::isNotBlank)
      .map(key -> {
        final ApplicationUser user = StructureUtil.getUserByKey(key);
        final Map<String, String> userProps = new LinkedHashMap<>();
        userProps.put(USER_KEY, key);
        // An unknown key still produces an entry, using the key as name and display name plus the
        // anonymous avatar, so there is one map per non-blank key, in request order.
        if (user == null) {
          userProps.put(USER_NAME, key);
          userProps.put(USER_DISPLAYNAME, key);
          userProps.put(USER_AVATARURL, anonymousAvatarUrl);
        } else {
          userProps.put(USER_NAME, user.getName());
          // An inactive user's display name is wrapped in the localized inactive-user text,
          // translated for the current user.
          String displayName = user.isActive() ? user.getDisplayName() : i18nHelper.getText("s.ext.it.user.summary.inactive", user.getDisplayName());
          userProps.put(USER_DISPLAYNAME, displayName);
          userProps.put(USER_AVATARURL, baseUrl + "/secure/useravatar?ownerId=" + key + "&ts=" + ts);
        }
        return userProps;
      }).collect(Collectors.toList());
    return ok(users);
  }

  private Collection<Group> getAvailableGroups() {
    // A logged-in user gets the helper's groups for the current user. An anonymous caller gets all
    // groups only when the anonymous user has the user picker permission, and none otherwise.
    return Optional.ofNullable(myHelper.getUser())
      .map(user -> myHelper.getAvailableGroupsForCurrentUser())
      .orElseGet(this::getGroupsForAnonymousUser);
  }

  private List<Group> getGroupsForAnonymousUser() {
    return myGlobalPermissionManager.hasPermission(GlobalPermissionKey.USER_PICKER, null)
      ? new ArrayList<>(myGroupManager.getAllGroups())
      : new ArrayList<>();
  }

  @GET
  @Path("project-role/{key}")
  public RestProjectRole getRole(@PathParam("key") String key) {
    // A key that matches no role throws IllegalArgumentException instead of returning a value.
    ProjectRole role = parseRole(key);
    if (role == null)
      throw new IllegalArgumentException("No project role for id or name");
    return RestProjectRole.fromRole(role);
  }

  private ProjectRole parseRole(String role) {
    try {
      // The key is first tried as a numeric role id; a non-numeric key falls back to a lookup by
      // role name.
      return myHelper.getProjectRoleManager().getProjectRole(Long.parseLong(role));
    } catch (NumberFormatException ex) {
      return myHelper.getProjectRoleManager().getProjectRole(role);
    }
  }

  private <T> void addSearchGroup(@NotNull Collection<T> items, @NotNull Integer limit,
    @Nullable Predicate<T> filter,
    @Nullable Function<T, String> getName,
    @NotNull Function<T, RestSearchItem> serializer,
    String label,
    @NotNull String footer,
    @NotNull List<RestSearchGroup> results)
  {
    RestSearchGroup group = new RestSearchGroup();
    if (filter != null) {
      // The filtered list replaces items, so the footer check below compares against the number of
      // matches, not the full source size.
      items = items.stream().filter(filter).collect(Collectors.toList());
    }

    Stream<T> stream = items.stream();

    if (getName != null) {
      // Null elements sort first. Names are compared with String.compareTo, so the order is
      // case-sensitive and uppercase names come before lowercase ones.
      stream = stream.sorted((g1, g2) -> g1 == g2 ? 0 : g1 == null ? -1 : g2 == null ? 1 : getName.apply(g1).compareTo(getName.apply(g2)));
    }
    // Users are passed with no getName, so they keep the order returned by the search service.
    group.items = stream.limit(limit).map(serializer).collect(Collectors.toList());
    if (group.items.isEmpty()) {
      // A group with no items is not added, so the result never contains an empty section.
      return;
    }
    group.label = label;
    // The footer appears only when items were cut. For users, a limit of 10 with 11 fetched shows
    // it, which is why one extra user is requested.
    group.footer = items.size() > group.items.size() ? footer : null;
    results.add(group);
  }


  private static RestSearchItem item(String value, String label, String html, @Nullable NameSearcher ns) {
    // Only the html form is highlighted against the query; value and label stay plain.
    return new RestSearchItem(value, label, null, Util.highlightHtml(html, ns), null, null);
  }
}
