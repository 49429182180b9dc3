// Stand-in for the Jira host: a project of the in-memory data, with its versions, components and role actors.
package host;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.util.*;

public class HostProject implements Project {
  private final Long myId;
  private final String myKey;
  private final String myName;
  private final String myDescription;
  private final ApplicationUser myLead;
  private final ProjectCategory myCategory;
  private final boolean myArchived;
  final List<Constant> myVersions = new ArrayList<>();
  final List<Constant> myComponents = new ArrayList<>();
  /** Role id to its actors, each "user:KEY" or "group:NAME". */
  final Map<Long, List<String>> myRoleActors = new HashMap<>();

  public HostProject(Long id, String key, String name, String description, ApplicationUser lead, ProjectCategory category,
    boolean archived)
  {
    myId = id;
    myKey = key;
    myName = name;
    myDescription = description;
    myLead = lead;
    myCategory = category;
    myArchived = archived;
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
  public String getName() {
    return myName;
  }

  @Override
  public String getDescription() {
    return myDescription;
  }

  @Override
  public ApplicationUser getProjectLead() {
    return myLead;
  }

  @Override
  public ProjectCategory getProjectCategory() {
    return myCategory;
  }

  @Override
  public boolean isArchived() {
    return myArchived;
  }

  @Override
  public String toString() {
    return myKey;
  }

  /** A version, component or project category. */
  public static class Constant implements Version, ProjectComponent, ProjectCategory {
    private final Long myId;
    private final String myName;
    private final String myDescription;
    private final HostProject myProject;
    private final Long mySequence;
    private final Date myStartDate;
    private final Date myReleaseDate;
    private final boolean myReleased;
    private final boolean myArchived;

    public Constant(Long id, String name, String description, HostProject project, Long sequence, Date startDate,
      Date releaseDate, boolean released, boolean archived)
    {
      myId = id;
      myName = name;
      myDescription = description;
      myProject = project;
      mySequence = sequence;
      myStartDate = startDate;
      myReleaseDate = releaseDate;
      myReleased = released;
      myArchived = archived;
    }

    @Override
    public Long getId() {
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
    public Long getProjectId() {
      return myProject == null ? null : myProject.getId();
    }

    @Override
    public Project getProject() {
      return myProject;
    }

    @Override
    public Project getProjectObject() {
      return myProject;
    }

    @Override
    public Long getSequence() {
      return mySequence;
    }

    @Override
    public Date getStartDate() {
      return myStartDate;
    }

    @Override
    public Date getReleaseDate() {
      return myReleaseDate;
    }

    @Override
    public boolean isReleased() {
      return myReleased;
    }

    @Override
    public boolean isArchived() {
      return myArchived;
    }

    @Override
    public String toString() {
      return myName + "(" + myId + ")";
    }
  }
}
