// Stand-in for the shared application layer (SAL): the public profile of a user (declaration only).
package com.atlassian.sal.api.user;

import java.net.URI;

public interface UserProfile {
  String getUsername();

  String getFullName();

  URI getProfilePageUri();

  URI getProfilePictureUri();
}
