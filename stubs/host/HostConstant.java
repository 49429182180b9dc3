// Stand-in for the Jira host: an issue type, status, priority or resolution of the in-memory data.
package host;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.SimpleStatus;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import java.util.function.Supplier;

public class HostConstant implements IssueType, Status, Priority, Resolution, SimpleStatus {
  /** The host's built-in status categories, in their order. */
  public static final Category[] CATEGORIES = {
    new Category(1L, "undefined", "No Category", "medium-gray", 0),
    new Category(2L, "new", "To Do", "blue-gray", 1),
    new Category(4L, "indeterminate", "In Progress", "yellow", 2),
    new Category(3L, StatusCategory.COMPLETE, "Done", "green", 3)};

  private final String myId;
  private final String myName;
  private final String myDescription;
  private final Long mySequence;
  private final String myIconUrl;
  private final Supplier<String> myBaseUrl;
  private final boolean mySubTask;
  private final Category myCategory;

  public HostConstant(String id, String name, String description, Long sequence, String iconUrl, Supplier<String> baseUrl,
    boolean subTask, Category category)
  {
    myId = id;
    myName = name;
    myDescription = description;
    mySequence = sequence;
    myIconUrl = iconUrl;
    myBaseUrl = baseUrl;
    mySubTask = subTask;
    myCategory = category;
  }

  public static Category category(String key) {
    for (Category c : CATEGORIES) {
      if (c.getKey().equalsIgnoreCase(String.valueOf(key)) || c.getPrimaryAlias().equalsIgnoreCase(String.valueOf(key))) return c;
    }
    return CATEGORIES[0];
  }

  @Override
  public String getId() {
    return myId;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getDescription() {
    return myDescription;
  }

  @Override
  public String getNameTranslation() {
    // The name is returned untranslated for every locale, unlike Jira, which gives the translation
    // of the user's locale where one is set.
    return myName;
  }

  @Override
  public String getDescTranslation() {
    return myDescription;
  }

  @Override
  public Long getSequence() {
    return mySequence;
  }

  @Override
  public String getIconUrl() {
    return myIconUrl;
  }

  @Override
  public String getCompleteIconUrl() {
    return myIconUrl == null || myIconUrl.contains("://") ? myIconUrl : myBaseUrl.get() + myIconUrl;
  }

  @Override
  public boolean isSubTask() {
    return mySubTask;
  }

  @Override
  public StatusCategory getStatusCategory() {
    return myCategory;
  }

  @Override
  public SimpleStatus getSimpleStatus() {
    return this;
  }

  @Override
  public String toString() {
    return myName + "(" + myId + ")";
  }

  public static class Category implements StatusCategory {
    private final Long myId;
    private final String myKey;
    private final String myName;
    private final String myColor;
    private final int myOrder;

    Category(Long id, String key, String name, String color, int order) {
      myId = id;
      myKey = key;
      myName = name;
      myColor = color;
      myOrder = order;
    }

    @Override
    public Long getId() {
      return myId;
    }

    @Override
    public String getKey() {
      return myKey;
    }

    @Override
    public String getPrimaryAlias() {
      return myName;
    }

    @Override
    public String getColorName() {
      return myColor;
    }

    @Override
    public int compareTo(StatusCategory o) {
      return Integer.compare(myOrder, ((Category) o).myOrder);
    }

    @Override
    public String toString() {
      return myKey;
    }
  }
}
