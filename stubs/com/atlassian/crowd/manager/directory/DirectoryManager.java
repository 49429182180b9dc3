// Stand-in for the Crowd user-directory API: searches of a directory (declaration only).
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.search.query.entity.UserQuery;

import java.util.List;

public interface DirectoryManager {
  <T> List<T> searchUsers(long directoryId, UserQuery<T> query) throws DirectoryNotFoundException, OperationFailedException;
}
