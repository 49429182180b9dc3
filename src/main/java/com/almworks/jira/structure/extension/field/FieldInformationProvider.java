/*
 * Builds FieldInformation records for issue fields. System fields come from a fixed table filled
 * once in the constructor; a custom field's record is built anew on each lookup, from the field's
 * type. Every record comes from info, which wraps a getter, two flags, an optional history reader
 * and an optional matching function into the support objects. Values are formatted by
 * toExtendedValue, which maps Jira objects to item identities, dates to epoch milliseconds and
 * collections to lists. The history readers parse a change entry's raw value or text back into the
 * type the getter returns.
 */
package com.almworks.jira.structure.extension.field;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.URLCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.crowd.embedded.api.Group;
import org.apache.commons.lang.StringUtils;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The field information of the system fields the plug-in knows and of custom fields of the
 * standard types. Values are read as the Jira objects; they are formatted as item identities for
 * items, milliseconds for dates, and as they are otherwise.
 */
public class FieldInformationProvider {
  /**
   * The text after this prefix is read as a numeric custom field id, so "customfield_10010" gives
   * 10010.
   */
  private static final String CUSTOM_FIELD_PREFIX = "customfield_";

  private final CustomFieldManager myCustomFieldManager;
  /**
   * Filled only by the constructor and keyed by system field id, such as "summary" or
   * "fixVersions". Custom fields are never looked up here.
   */
  private final Map<String, FieldInformation<?>> mySystemFields = new HashMap<>();

  /**
   * Each entry pairs an Issue getter with the item-based and multi-valued flags, a history reader,
   * an incremental flag and a matching function. A null reader or null matching means the record
   * lacks that support, as for created, votes and watches.
   */
  public FieldInformationProvider(CustomFieldManager customFieldManager, ConstantsManager constantsManager,
    UserManager userManager, ProjectManager projectManager, VersionManager versionManager)
  {
    myCustomFieldManager = customFieldManager;
    // Text history prefers the entry's text and falls back to its raw value when the text is null.
    HistoryReader<String> text = (value, string, tz) -> string != null ? string : value;
    // The raw value of a user entry is a user key; a null raw value gives no user.
    HistoryReader<ApplicationUser> user = (value, string, tz) -> value == null ? null : userManager.getUserByKey(value);
    // A version entry names one version by id, so the reader gives a one-element list. These
    // fields are registered as incremental. A non-numeric or unknown id gives null.
    HistoryReader<List<Version>> version = (value, string, tz) -> {
      Version v = parseLong(value) == null ? null : versionManager.getVersion(parseLong(value));
      return v == null ? null : Collections.singletonList(v);
    };
    for (String field : Arrays.asList("summary", "description", "environment")) {
      mySystemFields.put(field, info(issue -> systemText(issue, field), false, false, text, false, v -> v));
    }
    mySystemFields.put("assignee", info(Issue::getAssignee, true, false, user, false, v -> v));
    mySystemFields.put("reporter", info(Issue::getReporter, true, false, user, false, v -> v));
    mySystemFields.put("creator", info(Issue::getCreator, true, false, user, false, null));
    mySystemFields.put("status", info(Issue::getStatus, true, false, (value, string, tz) -> value == null ? null : constantsManager.getStatus(value), false, null));
    mySystemFields.put("resolution", info(Issue::getResolution, true, false, (value, string, tz) -> value == null ? null : constantsManager.getResolution(value), false, v -> v));
    // Priority and issue type are found by scanning all constants for the id, where status and
    // resolution use direct lookups.
    mySystemFields.put("priority", info(Issue::getPriority, true, false, (value, string, tz) -> constant(constantsManager.getPriorities(), value), false, v -> v));
    mySystemFields.put("issuetype", info(Issue::getIssueType, true, false, (value, string, tz) -> constant(constantsManager.getAllIssueTypeObjects(), value), false, v -> v));
    // The project id is parsed before the lookup, so non-numeric text yields null instead of an
    // exception.
    mySystemFields.put("project", info(Issue::getProjectObject, true, false, (value, string, tz) -> parseLong(value) == null ? null : projectManager.getProjectObj(parseLong(value)), false, v -> v));
    mySystemFields.put("fixVersions", info(issue -> list(issue.getFixVersions()), true, true, version, true, v -> v));
    mySystemFields.put("versions", info(issue -> list(issue.getAffectedVersions()), true, true, version, true, v -> v));
    // With no history reader, components get no HistorySupport, and their incremental flag goes
    // unused.
    mySystemFields.put("components", info(issue -> list(issue.getComponents()), true, true, null, true, v -> v));
    // Labels are read as their strings, sorted. History text is split on whitespace in entry
    // order, so "b a" gives [b, a].
    mySystemFields.put("labels", info(issue -> issue.getLabels() == null ? null : issue.getLabels().stream().map(Label::getLabel).sorted().collect(Collectors.toList()),
      true, true, (value, string, tz) -> string == null ? null : Arrays.asList(StringUtils.split(string)), false, v -> v));
    mySystemFields.put("created", info(Issue::getCreated, false, false, null, false, null));
    mySystemFields.put("updated", info(Issue::getUpdated, false, false, null, false, null));
    mySystemFields.put("resolutiondate", info(Issue::getResolutionDate, false, false, null, false, null));
    // For matching, the due date timestamp is cut down to its local date, which drops the time of
    // day.
    mySystemFields.put("duedate", info(Issue::getDueDate, false, false, (value, string, tz) -> parseDate(value),
      false, v -> v == null ? null : v.toLocalDateTime().toLocalDate()));
    // Estimates and time spent are read from history as a Long parsed from the raw value;
    // unparseable text gives null.
    mySystemFields.put("timeoriginalestimate", info(Issue::getOriginalEstimate, false, false, (value, string, tz) -> parseLong(value), false, v -> v));
    mySystemFields.put("timeestimate", info(Issue::getEstimate, false, false, (value, string, tz) -> parseLong(value), false, v -> v));
    mySystemFields.put("timespent", info(Issue::getTimeSpent, false, false, (value, string, tz) -> parseLong(value), false, v -> v));
    mySystemFields.put("votes", info(Issue::getVotes, false, false, null, false, null));
    mySystemFields.put("watches", info(Issue::getWatches, false, false, null, false, null));
  }

  /**
   * @param fieldId the id of a system field, or "customfield_" and the id of a custom field
   * @return the information, or null if the field is unknown or not supported
   */
  @Nullable
  public FieldInformation<?> getFieldInformation(@Nullable String fieldId) {
    if (fieldId == null) return null;
    // When the text after the prefix is not a number, parseLong gives null and the Long overload
    // returns null, so "customfield_abc" yields null.
    if (fieldId.startsWith(CUSTOM_FIELD_PREFIX)) return getFieldInformation(parseLong(fieldId.substring(CUSTOM_FIELD_PREFIX.length())));
    return mySystemFields.get(fieldId);
  }

  @Nullable
  public FieldInformation<?> getFieldInformation(@Nullable Long customFieldId) {
    // A null id, an unknown field or a field with no type all yield null.
    CustomField field = customFieldId == null ? null : myCustomFieldManager.getCustomFieldObject(customFieldId);
    CustomFieldType<?, ?> type = field == null ? null : field.getCustomFieldType();
    if (type == null) return null;
    // The getter returns whatever the custom field type stores, so these records are typed as
    // Object.
    Function<Issue, Object> value = field::getValue;
    if (type instanceof NumberCFType) {
      // History parses the raw value as a Double. Matching turns any Number into a double, so
      // Integer 3 becomes 3.0; anything else becomes null.
      return info(value, false, false, (v, string, tz) -> parseDouble(v), false, v -> v instanceof Number ? ((Number) v).doubleValue() : null);
    }
    if (type instanceof DateTimeCFType) {
      return info(value, false, false, (v, string, tz) -> parseDate(v), false, v -> v);
    }
    if (type instanceof GenericTextCFType || type instanceof URLCFType) {
      return info(value, false, false, (v, string, tz) -> string != null ? string : v, false, v -> v);
    }
    // These types hold several values per issue. The flag marks the record multi-valued and also
    // lets these types into the item branch below.
    boolean multiple = type instanceof MultiSelectCFType || type instanceof MultiUserCFType || type instanceof VersionCFType
      || type instanceof LabelsCFType || type instanceof MultiGroupCFType;
    if (multiple || type instanceof SelectCFType || type instanceof CascadingSelectCFType || type instanceof UserCFType
      || type instanceof ProjectCFType)
    {
      // Item types get no history reader and reach matching unchanged.
      return info(value, true, multiple, null, false, v -> v);
    }
    return null;
  }

  /**
   * @return the value as an item identity, a number of milliseconds for a date, a list for a
   * collection, or as it is
   */
  @Nullable
  public static Object toExtendedValue(@Nullable Object value) {
    if (value == null) return null;
    // Elements are converted one by one and null results are dropped, so [user, null] gives a
    // one-element list.
    if (value instanceof Collection) {
      return ((Collection<?>) value).stream().map(FieldInformationProvider::toExtendedValue).filter(Objects::nonNull).collect(Collectors.toList());
    }
    // Only the map's values are kept, converted as a list; the keys are dropped.
    if (value instanceof Map) return toExtendedValue(new ArrayList<>(((Map<?, ?>) value).values()));
    if (value instanceof ApplicationUser) return CoreIdentities.user((ApplicationUser) value);
    if (value instanceof Status) return CoreIdentities.status((Status) value);
    if (value instanceof Priority) return CoreIdentities.priority((Priority) value);
    if (value instanceof Resolution) return CoreIdentities.resolution((Resolution) value);
    if (value instanceof IssueType) return CoreIdentities.issueType((IssueType) value);
    if (value instanceof Project) return CoreIdentities.project((Project) value);
    if (value instanceof Version) return CoreIdentities.version((Version) value);
    if (value instanceof ProjectComponent) return CoreIdentities.component((ProjectComponent) value);
    if (value instanceof Option) return CoreIdentities.option((Option) value);
    if (value instanceof Label) return CoreIdentities.label((Label) value);
    if (value instanceof Group) return CoreIdentities.group((Group) value);
    // Dates, including Timestamps, become epoch milliseconds.
    if (value instanceof Date) return ((Date) value).getTime();
    if (value instanceof Number || value instanceof String || value instanceof Boolean) return value;
    // Any value not matched above falls back to its text form.
    return value.toString();
  }

  /**
   * The itemBased flag drives access, formatting and the history fallback to entry text.
   * multiValued is shared by access and history. A null history gives no HistorySupport and leaves
   * incremental unused; a null matching gives no StructureFieldMatching.
   */
  private static <T> FieldInformation<T> info(Function<Issue, T> getter, boolean itemBased, boolean multiValued,
    @Nullable HistoryReader<T> history, boolean incremental, @Nullable Function<T, Object> matching)
  {
    AccessSupport<T> access = new AccessSupport<T>() {
      @Nullable
      @Override
      public T getIssueValue(@NotNull Issue issue, @Nullable Field field, @Nullable IssueFieldContext context) {
        return getter.apply(issue);
      }

      @Override
      public boolean isItemBased() {
        return itemBased;
      }

      @Override
      public boolean isMultiValued() {
        return multiValued;
      }
    };
    ValueFormatSupport<T> format = new ValueFormatSupport<T>() {
      @Nullable
      @Override
      public Object convert(@Nullable T value) {
        return toExtendedValue(value);
      }

      @Override
      public boolean isItemBased() {
        return itemBased;
      }
    };
    HistorySupport<T> historySupport = history == null ? null : new HistorySupport<T>() {
      @Nullable
      @Override
      public T readHistoryValue(@Nullable String value, @Nullable String string, @NotNull Supplier<TimeZone> timeZone) {
        return history.read(value, string, timeZone);
      }

      @Override
      public boolean isIncremental() {
        return incremental;
      }

      @Override
      public boolean isMultiValued() {
        return multiValued;
      }

      @Override
      public boolean isFallbackAllowed() {
        return itemBased;
      }
    };
    // The matching ignores the field context and receives only the value.
    return new FieldInformation<>(access, format, historySupport, matching == null ? null : (value, context) -> matching.apply(value));
  }

  private static String systemText(Issue issue, String field) {
    switch (field) {
    case "summary":
      return issue.getSummary();
    case "description":
      return issue.getDescription();
    // Any name other than summary or description reads the environment; the constructor passes
    // only these three names.
    default:
      return issue.getEnvironment();
    }
  }

  @Nullable
  private static <T> List<T> list(@Nullable Collection<T> values) {
    // Copies the values into a new ArrayList; null stays null.
    return values == null ? null : new ArrayList<>(values);
  }

  @Nullable
  private static <C extends IssueConstant> C constant(Collection<C> constants, @Nullable String id) {
    // A linear scan over the constants; a null id or no match gives null.
    return id == null ? null : constants.stream().filter(c -> id.equals(c.getId())).findFirst().orElse(null);
  }

  @Nullable
  private static Long parseLong(@Nullable String s) {
    try {
      // Whitespace is trimmed first, so " 42 " gives 42; malformed text gives null instead of
      // throwing.
      return s == null ? null : Long.valueOf(s.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  @Nullable
  private static Double parseDouble(@Nullable String s) {
    try {
      return s == null ? null : Double.valueOf(s.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Reads dates as the history keeps them: "yyyy-MM-dd" possibly followed by a time.
   */
  @Nullable
  private static Timestamp parseDate(@Nullable String s) {
    // Text shorter than ten characters cannot hold a full yyyy-MM-dd date, so it gives null.
    if (s == null || s.length() < 10) return null;
    try {
      // Exactly ten characters is a bare date, read as local midnight. Longer text is trimmed and
      // must fit Timestamp.valueOf's "yyyy-mm-dd hh:mm:ss[.f]" form; anything else gives null.
      return s.length() == 10 ? Timestamp.valueOf(LocalDate.parse(s).atStartOfDay()) : Timestamp.valueOf(s.trim());
    } catch (IllegalArgumentException | java.time.DateTimeException e) {
      return null;
    }
  }

  /**
   * Turns a history entry's raw value and text into the field's value. The time zone supplier is
   * passed through, but none of the readers here use it.
   */
  private interface HistoryReader<T> {
    @Nullable
    T read(@Nullable String value, @Nullable String string, @NotNull Supplier<TimeZone> timeZone);
  }
}
