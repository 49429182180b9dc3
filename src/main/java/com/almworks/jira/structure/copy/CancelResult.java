/*
 * Declares four constant outcomes, with no fields or behaviour.
 */
package com.almworks.jira.structure.copy;

public enum CancelResult {
  DONT_WORRY,
  HAVE_CLONES,
  ALMOST_DONE,
  CANNOT_CANCEL
}
