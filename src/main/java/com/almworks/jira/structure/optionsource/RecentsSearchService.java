package com.almworks.jira.structure.optionsource;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.UserHistoryManager;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a user used lately, from the user history of Jira, newest first.
 */
public class RecentsSearchService {
  private final UserHistoryManager myUserHistoryManager;

  public RecentsSearchService(UserHistoryManager userHistoryManager) {
    myUserHistoryManager = userHistoryManager;
  }

  /**
   * @return the ids or keys of what the user used; none for an anonymous user
   */
  @NotNull
  public Set<String> getRecents(@NotNull UserHistoryItem.Type type, @Nullable ApplicationUser user) {
    Set<String> recents = new LinkedHashSet<>();
    if (user != null) {
      for (UserHistoryItem item : myUserHistoryManager.getHistory(type, user)) {
        recents.add(item.getEntityId());
      }
    }
    return recents;
  }

  /**
   * @return the recent entries that the resolver turns into options; the others are left out
   */
  @NotNull
  public <T> List<T> getRecents(@NotNull UserHistoryItem.Type type, @Nullable ApplicationUser user, @NotNull Function<String, T> resolver) {
    return getRecents(type, user).stream().map(resolver).filter(Objects::nonNull).collect(Collectors.toList());
  }
}
