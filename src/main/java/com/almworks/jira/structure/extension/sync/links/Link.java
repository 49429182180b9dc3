/*
 * Holds one directed parent-to-child pair of issue ids, optionally with the IssueLink it came
 * from. equals and hashCode use only the two ids. As a result, a HashSet of Links keeps a single
 * entry per pair even when several issue links connect the same two issues.
 */
package com.almworks.jira.structure.extension.sync.links;

import com.atlassian.jira.issue.link.IssueLink;

import org.jetbrains.annotations.Nullable;

/**
 * parent -(type)-> child, optionally backed by the issue link it was built from.
 * Equality considers only parent and child.
 */
class Link {
  final long parent;
  final long child;
  @Nullable
  final IssueLink link;

  public Link(long parent, long child) {
    this(parent, child, null);
  }

  public Link(long parent, long child, @Nullable IssueLink link) {
    this.parent = parent;
    this.child = child;
    this.link = link;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Link link = (Link) o;

    if (parent != link.parent) return false;
    if (child != link.child) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Folds each 64-bit id the same way Long.hashCode does and combines them with factor 31,
    // consistent with equals over parent and child.
    int result = (int) (parent ^ (parent >>> 32));
    result = 31 * result + (int) (child ^ (child >>> 32));
    return result;
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("(").append(parent).append(", ").append(child).append(")");
    // Appends the backing link id only when present, e.g. "(10, 20) #5".
    if (link != null) sb.append(" #").append(link.getId());
    return sb.toString();
  }
}
