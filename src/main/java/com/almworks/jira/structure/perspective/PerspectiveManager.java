/*
 * Entry point for perspective operations, covering creation, lookup, cleanup, permission checks,
 * restore and iteration.
 */
package com.almworks.jira.structure.perspective;

import com.almworks.jira.structure.api.error.StructureException;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;
import java.util.function.Predicate;

public interface PerspectiveManager {
  /**
   * Stores a new perspective from the current user's spec, or throws StructureException when that
   * is not allowed or the spec is invalid.
   */
  PerspectiveBean savePerspective(String spec) throws StructureException;

  Option<PerspectiveBean> getPerspective(long perspectiveId);

  /**
   * Deletes perspectives whose last use is earlier than the given time.
   */
  void deleteUnusedPerspectives(long deleteBefore);

  boolean canCreatePerspective(ApplicationUser user);

  void restore(List<PerspectiveBean> perspectives);

  /**
   * Returns false once the predicate rejects any perspective.
   */
  boolean forAllPerspectives(Predicate<PerspectiveBean> predicate);
}
