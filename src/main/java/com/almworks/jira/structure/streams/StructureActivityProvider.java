/*
 * Supplies activity-stream entries for structure changes. getActivityFeed turns two groups of
 * filters into id lists: the request's standard issue and project filters, and the provider's
 * structure, synchronizer and ancestor filters. It passes these lists, together with the request,
 * to a history query. It then converts the matching history entries into stream entries until the
 * requested maximum is reached. Each entry's structure is loaded with a VIEW check, and entries
 * whose structure fails that check are dropped.
 */
package com.almworks.jira.structure.streams;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.structure.history.HistoryService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.ActivityVerb;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.StreamsFeed;
import com.atlassian.streams.api.StreamsFilterType.Operator;
import com.atlassian.streams.api.common.Option;
import com.atlassian.streams.api.common.Pair;
import com.atlassian.streams.spi.Filters;
import com.atlassian.streams.spi.StandardStreamsFilterOption;
import com.atlassian.streams.spi.StreamsActivityProvider;
import com.google.common.collect.Multimap;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Structure changes in the activity stream: the history entries of the structures the user may
 * view, newest first, filtered by the request's projects, issues, users, dates and activities and
 * by the options of {@link StructureOptionProvider}.
 */
public class StructureActivityProvider implements StreamsActivityProvider {
  private final StructurePluginHelper myHelper;
  private final HistoryService myHistoryService;
  private final StructureManager myStructureManager;
  private final IssueManager myIssueManager;
  private final ProjectManager myProjectManager;
  private final UserManager myUserManager;
  private final ApplicationProperties myApplicationProperties;

  public StructureActivityProvider(StructurePluginHelper helper, HistoryService historyService, StructureManager structureManager,
    IssueManager issueManager, ProjectManager projectManager, UserManager userManager, ApplicationProperties applicationProperties)
  {
    myHelper = helper;
    myHistoryService = historyService;
    myStructureManager = structureManager;
    myIssueManager = issueManager;
    myProjectManager = projectManager;
    myUserManager = userManager;
    myApplicationProperties = applicationProperties;
  }

  @Override
  public StreamsFeed getActivityFeed(ActivityRequest request) {
    Multimap<String, Pair<Operator, Iterable<String>>> standard = request.getStandardFilters();
    Multimap<String, Pair<Operator, Iterable<String>>> filters = request.getProviderFilters();
    // Resolves an issue key to its id, or to null for an unknown key, which ids() then leaves out.
    Function<String, Long> issueId = key -> {
      Issue issue = myIssueManager.getIssueObject(key);
      return issue == null ? null : issue.getId();
    };
    Function<String, Long> projectId = key -> {
      Project project = myProjectManager.getProjectObjByKey(key);
      return project == null ? null : project.getId();
    };
    // the option values are "index:id"
    Function<String, Long> optionId = value -> Long.parseLong(value.substring(value.indexOf(':') + 1));
    Collection<Pair<Operator, Iterable<String>>> issues = standard.get(StandardStreamsFilterOption.ISSUE_KEY.getKey());
    Collection<Pair<Operator, Iterable<String>>> projects = standard.get(StandardStreamsFilterOption.PROJECT_KEY.getKey());
    Collection<Pair<Operator, Iterable<String>>> structures = filters.get(StructureStreams.STRUCTURE_KEY);
    Collection<Pair<Operator, Iterable<String>>> synchronizers = filters.get(StructureStreams.SYNCHRONIZER_KEY);
    Collection<Pair<Operator, Iterable<String>>> ancestors = filters.get(StructureStreams.ANCESTOR_KEY);
    // Each filter is split into its is and not values. For example, a structure filter value
    // "2:15" is cut after the colon and parsed to 15, while a value without a colon is parsed
    // whole. Ancestor issues become issue item identities, and a null list means the filter is
    // absent.
    List<HistoryEntry> found = myHistoryService.getEntries(IssueActivities.createQuery(request,
      ids(Filters.getIsValues(issues), issueId), ids(Filters.getNotValues(issues), issueId),
      ids(Filters.getIsValues(projects), projectId), ids(Filters.getNotValues(projects), projectId),
      ids(Filters.getIsValues(structures), optionId), ids(Filters.getNotValues(structures), optionId),
      ids(Filters.getIsValues(synchronizers), optionId), ids(Filters.getNotValues(synchronizers), optionId),
      items(ids(Filters.getIsValues(ancestors), issueId)), items(ids(Filters.getNotValues(ancestors), issueId)),
      IssueActivities.getOperations(request)));
    List<StreamsEntry> entries = new ArrayList<>();
    // Walks the result list from its end backwards and stops once maxResults entries are
    // collected; skipped entries do not count toward the limit.
    for (int i = found.size() - 1; i >= 0 && entries.size() < request.getMaxResults(); i--) {
      HistoryEntry entry = found.get(i);
      // Entries without changes are skipped, because toStreamsEntry reads the first change and
      // needs at least one.
      if (entry.getChanges().isEmpty()) continue;
      try {
        // The structure is looked up again for every entry, with a VIEW check, so access is judged
        // entry by entry.
        entries.add(toStreamsEntry(entry, myStructureManager.getStructure(entry.getStructureId(), PermissionLevel.VIEW)));
      } catch (StructureException e) {
        // a structure the user may not view
      }
    }
    // The feed title comes from the localized name of the structure option.
    return new StreamsFeed(myHelper.getI18n().getText("s.streams.option.structure.name"), entries, Option.none());
  }

  private StreamsEntry toStreamsEntry(HistoryEntry entry, Structure structure) {
    // The verb comes from the operation of the first change only, even when the entry holds
    // changes with several operations.
    ActivityVerb verb = IssueActivities.TYPES_TO_VERBS.get(entry.getChanges().get(0).getOperation());
    String activity = myHelper.getI18n().getText(String.format("s.streams.activity.%s.%s.name", StructureStreams.ObjectTypes.ITEM.key(), verb.key()));
    // The structure name is HTML-escaped before it goes into the title, while the localized
    // activity text is inserted as is.
    String title = myHelper.getI18n().getText("s.streams.entry.title", activity, StringEscapeUtils.escapeHtml(structure.getName()));
    // The author is the user's display name when the key resolves to a user; otherwise it is the
    // raw key, which is null when the entry has none.
    ApplicationUser user = entry.getUserKey() == null ? null : myUserManager.getUserByKey(entry.getUserKey());
    // The link opens the structure board at the entry's version; structure 12 and version 57 give
    // the base URL followed by /secure/StructureBoard.jspa?s=12#57.
    URI id = URI.create(myApplicationProperties.getBaseUrl() + "/secure/StructureBoard.jspa?s=" + structure.getId() + "#" + entry.getVersion());
    return new StreamsEntry(id, new Date(entry.getTimestamp()), user == null ? entry.getUserKey() : user.getDisplayName(),
      StructureStreams.ObjectTypes.ITEM, verb, new SimpleRenderer(title, null, null));
  }

  /** The ids of the values, those that have one; null, for no filter, if there are no values. */
  @Nullable
  private static LongList ids(Set<String> values, Function<String, Long> id) {
    // An empty set returns null, meaning no filter. Values that all fail to resolve return an
    // empty list instead, which the query receives as a filter with no ids rather than as no
    // filter.
    if (values.isEmpty()) return null;
    LongArray r = new LongArray();
    for (String value : values) {
      // Values are trimmed before lookup, so " PRJ " resolves like "PRJ".
      Long v = id.apply(value.trim());
      if (v != null) r.add(v);
    }
    return r;
  }

  @Nullable
  private static Set<ItemIdentity> items(@Nullable LongList issueIds) {
    // Null passes through, so an absent ancestor filter stays absent.
    if (issueIds == null) return null;
    Set<ItemIdentity> r = new HashSet<>();
    for (int i = 0; i < issueIds.size(); i++) r.add(CoreIdentities.issue(issueIds.get(i)));
    return r;
  }
}
