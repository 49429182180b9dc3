/*
 * Include-self modes ProgressProvider passes to WeightedProgressLoader, chosen from basedOn and
 * includeSelf.
 */
package com.almworks.jira.structure.extension.attribute.progress;

enum IncludeSelfMode {
  IGNORE_SELF, INCLUDE_WEIGHT_ONLY_IF_EXISTS, INCLUDE_SELF_IF_PROGRESS_EXISTS
}
