// Stand-in for the Jira host: a custom field of the in-memory data, with its options and the value forms of its type.
package host;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectConstant;
import com.atlassian.jira.user.ApplicationUser;
import org.apache.commons.lang3.StringEscapeUtils;

import java.sql.Timestamp;
import java.util.*;
import java.util.stream.Collectors;

public class HostCustomField implements CustomField {
  private final HostData myData;
  private final Long myId;
  private final String myName;
  private final String myDescription;
  private final String myTypeKey;
  private final CustomFieldType<?, ?> myType;
  final List<Opt> myOptions = new ArrayList<>();
  /** The searcher the field was created with, whose indexers index it; null for fields of the data file. */
  CustomFieldSearcher mySearcher;

  public HostCustomField(HostData data, Long id, String name, String description, String typeKey, CustomFieldType<?, ?> type) {
    myData = data;
    myId = id;
    myName = name;
    myDescription = description;
    myTypeKey = typeKey;
    myType = type;
  }

  @Override
  public String getId() {
    return "customfield_" + myId;
  }

  @Override
  public Long getIdAsLong() {
    return myId;
  }

  @Override
  public String getNameKey() {
    return myName;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getFieldName() {
    return myName;
  }

  @Override
  public String getDescription() {
    return myDescription;
  }

  @Override
  public CustomFieldType getCustomFieldType() {
    return myType;
  }

  @Override
  public ClauseNames getClauseNames() {
    return new ClauseNames("cf[" + myId + "]", myName);
  }

  @Override
  public Object getValue(Issue issue) {
    return issue.getCustomFieldValue(this);
  }

  @Override
  public boolean isRelevantForIssueContext(Issue issue) {
    // Every issue, project and issue type is in the field's scope here, unlike Jira, where the
    // contexts of a custom field limit it to some projects and issue types and give each its own
    // configuration.
    return true;
  }

  /** Each field has one configuration, for all projects and issue types. */
  @Override
  public FieldConfig getRelevantConfig(IssueContext issueContext) {
    return () -> this;
  }

  @Override
  public boolean isGlobal() {
    return true;
  }

  @Override
  public boolean isAllProjects() {
    return true;
  }

  @Override
  public boolean isAllIssueTypes() {
    return true;
  }

  @Override
  public boolean isEditable() {
    return true;
  }

  @Override
  public String getColumnHeadingKey() {
    return myName;
  }

  @Override
  public String getColumnViewHtml(FieldLayoutItem fieldLayoutItem, Map displayParams, Issue issue) {
    // The column is the escaped plain text of the display values joined with commas, unlike Jira,
    // which renders the column through the view template of the field's type.
    return columnViewHtml(getValue(issue), kind().equals("datepicker") ? DateTimeStyle.DATE : DateTimeStyle.COMPLETE);
  }

  /** The display values as the html of a column, dates in the host's format of the style. */
  static String columnViewHtml(Object value, DateTimeStyle dateStyle) {
    DateTimeFormatter dates = ComponentAccessor.getComponent(DateTimeFormatter.class).forLoggedInUser().withStyle(dateStyle);
    return StringEscapeUtils.escapeHtml4(String.join(", ", displayValues(value, dates)));
  }

  @Override
  public int compareTo(Field o) {
    return myName.compareToIgnoreCase(o.getName());
  }

  @Override
  public String toString() {
    return getId();
  }

  private String kind() {
    return myTypeKey.substring(myTypeKey.indexOf(':') + 1);
  }

  /** The value of this field's type from its texts: ids, keys or names of the things it refers to. */
  Object toValue(List<String> texts) {
    if (texts.isEmpty()) return null;
    String first = texts.get(0);
    switch (kind()) {
    case "select": case "radiobuttons":
      return option(first);
    case "multiselect": case "multicheckboxes":
      return texts.stream().map(this::option).filter(Objects::nonNull).collect(Collectors.toList());
    case "float":
      return Double.valueOf(first);
    case "userpicker":
      return myData.user(first);
    case "multiuserpicker":
      return texts.stream().map(myData::user).filter(Objects::nonNull).collect(Collectors.toList());
    case "multigrouppicker":
      return texts.stream().map(myData::group).filter(Objects::nonNull).collect(Collectors.toList());
    case "labels":
      return texts.stream().map(Label::new).collect(Collectors.toCollection(LinkedHashSet::new));
    case "datetime": case "datepicker":
      return HostData.timestamp(first);
    case "version": case "multiversion":
      return texts.stream().map(myData::version).filter(Objects::nonNull).collect(Collectors.toList());
    case "project":
      return myData.project(first);
    default:
      return texts.size() == 1 ? first : new ArrayList<>(texts);
    }
  }

  private Opt option(String idOrValue) {
    for (Opt o : myOptions) {
      if (o.myId.toString().equals(idOrValue) || o.myValue.equals(idOrValue)) return o;
    }
    return null;
  }

  /** The texts the issue index keeps for the value: ids and keys. */
  static List<String> indexValues(Object value) {
    List<String> r = new ArrayList<>();
    for (Object v : flatten(value)) {
      if (v instanceof Option) r.add(((Option) v).getOptionId().toString());
      else if (v instanceof IssueConstant) r.add(((IssueConstant) v).getId());
      else if (v instanceof Issue) r.add(((Issue) v).getId().toString());
      else if (v instanceof ApplicationUser) r.add(((ApplicationUser) v).getKey());
      else if (v instanceof Project) r.add(((Project) v).getId().toString());
      else if (v instanceof ProjectConstant) r.add(((ProjectConstant) v).getId().toString());
      else if (v instanceof Label) r.add(((Label) v).getLabel());
      else if (v instanceof Group) r.add(((Group) v).getName());
      else if (v instanceof Date) r.add(String.valueOf(((Date) v).getTime()));
      else if (v instanceof Double && (Double) v == Math.rint((Double) v)) r.add(String.valueOf(((Double) v).longValue()));
      else r.add(v.toString());
    }
    return r;
  }

  /** The texts a user sees for the value. */
  static List<String> displayValues(Object value) {
    return displayValues(value, null);
  }

  /** @param dates the format of dates; null for their raw text */
  private static List<String> displayValues(Object value, DateTimeFormatter dates) {
    List<String> r = new ArrayList<>();
    for (Object v : flatten(value)) {
      if (v instanceof Option) r.add(((Option) v).getValue());
      else if (v instanceof IssueConstant) r.add(((IssueConstant) v).getName());
      else if (v instanceof Issue) r.add(((Issue) v).getKey());
      else if (v instanceof ApplicationUser) r.add(((ApplicationUser) v).getDisplayName());
      else if (v instanceof Project) r.add(((Project) v).getName());
      else if (v instanceof ProjectConstant) r.add(((ProjectConstant) v).getName());
      else if (v instanceof Date) r.add(dates != null ? dates.format((Date) v) : new Timestamp(((Date) v).getTime()).toString());
      else r.addAll(indexValues(v));
    }
    return r;
  }

  private static Collection<?> flatten(Object value) {
    if (value == null) return Collections.emptyList();
    if (value instanceof Collection) return (Collection<?>) value;
    if (value instanceof Map) return ((Map<?, ?>) value).values();
    return Collections.singletonList(value);
  }

  public static class Opt implements Option {
    private final Long myId;
    private final String myValue;
    private final Long mySequence;
    private final Opt myParent;

    Opt(Long id, String value, Long sequence, Opt parent) {
      myId = id;
      myValue = value;
      mySequence = sequence;
      myParent = parent;
    }

    @Override
    public Long getOptionId() {
      return myId;
    }

    @Override
    public String getValue() {
      return myValue;
    }

    @Override
    public Long getSequence() {
      return mySequence;
    }

    @Override
    public Option getParentOption() {
      return myParent;
    }

    @Override
    public String toString() {
      return myValue;
    }
  }
}
