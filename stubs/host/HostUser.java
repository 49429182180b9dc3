// Stand-in for the Jira host: a user of the in-memory user directory.
package host;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserProfile;

import java.net.URI;

public class HostUser implements ApplicationUser, User, UserProfile {
  private final String myKey;
  private final String myName;
  private final String myDisplayName;
  private final String myEmail;
  private final boolean myActive;

  public HostUser(String key, String name, String displayName, String email, boolean active) {
    myKey = key;
    myName = name;
    myDisplayName = displayName;
    myEmail = email;
    myActive = active;
  }

  @Override
  public String getKey() {
    return myKey;
  }

  @Override
  public String getUsername() {
    return myName;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getDisplayName() {
    return myDisplayName;
  }

  @Override
  public String getFullName() {
    return myDisplayName;
  }

  @Override
  public String getEmailAddress() {
    return myEmail;
  }

  @Override
  public boolean isActive() {
    return myActive;
  }

  @Override
  public URI getProfilePageUri() {
    return URI.create("/secure/ViewProfile.jspa?name=" + myName);
  }

  @Override
  public URI getProfilePictureUri() {
    return URI.create("/jira/secure/useravatar?ownerId=" + myKey);
  }

  @Override
  public String toString() {
    return myName + "(" + myKey + ")";
  }
}
