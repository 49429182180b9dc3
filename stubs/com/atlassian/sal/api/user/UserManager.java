// Stand-in for the shared application layer (SAL): look-up of user profiles (declaration only).
package com.atlassian.sal.api.user;

public interface UserManager {
  UserProfile getUserProfile(String username);
}
