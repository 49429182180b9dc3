/*
 * Presents Jira users as searchable options keyed by user key, named by username and shown with an
 * avatar URL built from the base URL. Whether email addresses may appear is decided once at
 * construction for the current user and reused by labels and search. Search passes parameters
 * taken from the spec's filters and project to the user search service, then applies the optional
 * filter. Suggestions come from the current user's history, and selection requires the user-picker
 * global permission.
 */
package com.almworks.jira.structure.optionsource.impl;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.almworks.jira.structure.optionsource.RecentsSearchService;
import com.almworks.jira.structure.optionsource.SearchableOptionSource;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.util.UserManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserOptionSource extends AbstractOptionSource<ApplicationUser> implements SearchableOptionSource<ApplicationUser> {
  //region Fields
  @NotNull
  private final UserManager myUserManager;
  @NotNull
  private final UserSearchService myUserSearchService;
  @NotNull
  private final RecentsSearchService myRecentsSearchService;
  @NotNull
  private final GlobalPermissionManager myGlobalPermissionManager;
  @Nullable
  private final ApplicationUser myUser;
  /**
   * Fixed at construction, so a change in the user's email visibility afterwards is not seen by
   * labels or search.
   */
  private final boolean myCanShowEmail;
  //endregion

  //region Constructors
  public UserOptionSource(@NotNull OptionSourceSpec sourceSpec,
      @NotNull Supplier<Collection<ApplicationUser>> collectionSupplier,
      @Nullable Predicate<ApplicationUser> filter,
      @NotNull UserManager userManager,
      @NotNull UserSearchService userSearchService,
      @NotNull RecentsSearchService recentsSearchService,
      @NotNull GlobalPermissionManager globalPermissionManager,
      @Nullable ApplicationUser user)
  {
    super(sourceSpec, collectionSupplier, filter, null, "s.w.memoDetails.fields.user.hint");

    myUserManager = userManager;
    myUserSearchService = userSearchService;
    myRecentsSearchService = recentsSearchService;
    myGlobalPermissionManager = globalPermissionManager;
    myUser = user;
    JiraServiceContext jiraContext = new JiraServiceContextImpl(user);
    // The service context wraps the possibly null user for whom email visibility is checked.
    myCanShowEmail = myUserSearchService.canShowEmailAddresses(jiraContext);
  }
  //endregion

  //region AbstractOptionSource
  @Override
  @NotNull
  public Object getId(@NotNull ApplicationUser option) {
    // The user key is the id because getById looks users up by key, while getByName uses the
    // username.
    return option.getKey();
  }

  @Override
  @NotNull
  public String getName(@NotNull ApplicationUser option) {
    return option.getName();
  }

  @Override
  @NotNull
  public String getLabel(@NotNull ApplicationUser option) {
    return Util.userLabel(option, myCanShowEmail);
  }

  @Override
  @Nullable
  public String getIconURL(@NotNull ApplicationUser option) {
    // The user key is appended as the ownerId parameter as it stands, without encoding.
    return StructureUtil.getBaseUrl() + "/secure/useravatar?ownerId=" + option.getKey();
  }

  @Override
  public boolean hasIcons() {
    return true;
  }

  @Override
  @Nullable
  public ApplicationUser getById(@NotNull Object id) {
    return nullIfInvalid(myUserManager.getUserByKey(StructureUtil.getSingleString(id)));
  }

  @Override
  @Nullable
  public ApplicationUser getByName(@NotNull String name) {
    return nullIfInvalid(myUserManager.getUserByName(name));
  }

  @Override
  @NotNull
  public Comparator<ApplicationUser> getComparator() {
    // Only the display name is compared, so users sharing one display name have no defined order
    // among themselves.
    return Comparator.comparing(ApplicationUser::getDisplayName);
  }

  @Override
  protected boolean runAdditionalValidation(ApplicationUser option) {
    // Always returning true accepts every user at this step.
    return true;
  }
  //endregion

  //region SearchableOptionSource
  @Override
  @NotNull
  public Stream<ApplicationUser> search(@NotNull String query, long limit) {
    // Inactive users are included unless the spec carries the "excludeInactive" filter.
    boolean includeInactive = !mySourceSpec.isFiltered("excludeInactive");
    // Without a project in the spec, null is passed instead of a set.
    Set<Long> projectIds = mySourceSpec.getProjectId() == null ? null : Collections.singleton(mySourceSpec.getProjectId());
    UserSearchParams params = new UserSearchParams(true, true, includeInactive, myCanShowEmail,
        null, projectIds, (int) limit, false, true);
    // The service already receives the limit, so the filter below can leave fewer than limit
    // users.
    Stream<ApplicationUser> stream = myUserSearchService.findUsers(query, params).stream();
    if (myFilter != null) stream = stream.filter(myFilter);
    return stream;
  }

  @Override
  @NotNull
  public Collection<ApplicationUser> getSuggestions() {
    // With checkAssignable, suggestions list the current user, then recent assignees, then
    // recently used users. distinct keeps each key's first position, so a key in both history
    // lists appears once, at its assignee position. Keys that no longer resolve to a valid user
    // are dropped.
    if (mySourceSpec.isFiltered("checkAssignable")) {
      // Needed because Arrays.asList is called with a generic varargs array of sets.
      @SuppressWarnings("unchecked")
      List<Set<String>> sets = Arrays.asList(
          myUser == null ? Collections.<String>emptySet() : Collections.singleton(myUser.getKey()),
          myRecentsSearchService.getRecents(UserHistoryItem.ASSIGNEE, myUser),
          myRecentsSearchService.getRecents(UserHistoryItem.USED_USER, myUser)
      );
      return sets.stream().flatMap(Collection::stream).distinct()
        .map(key -> nullIfInvalid(myUserManager.getUserByKey(key)))
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    }
    // Otherwise suggestions are only recently used users, each resolved by key and checked with
    // nullIfInvalid.
    return myRecentsSearchService.getRecents(UserHistoryItem.USED_USER, myUser, key -> nullIfInvalid(myUserManager.getUserByKey(key)));
  }

  @Override
  public boolean isSelectable() {
    // Selection hinges on the current user's user-picker global permission, not on the spec.
    return myGlobalPermissionManager.hasPermission(GlobalPermissionKey.USER_PICKER, myUser);
  }
  //endregion
}
