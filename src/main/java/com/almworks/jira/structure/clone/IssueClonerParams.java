/*
 * Immutable bag of options for a clone run, read only through getters. IssueClonerState uses the
 * link type id and five clone flags (comments, attachments, links, subtasks, watchers) as
 * defaults. It returns a value from here only when it holds no override of its own; the remaining
 * options are read without any override.
 */
package com.almworks.jira.structure.clone;

public class IssueClonerParams {
  private final long myTargetProjectId;
  private final String mySummaryPrefix;
  private final String mySummarySuffix;
  private final String myLabels;
  private final long myLinkTypeId;
  private final boolean myInwardLink;
  private final boolean myCloneComments;
  private final boolean myCloneAttachments;
  private final boolean myCloneLinks;
  private final boolean myCloneSubtasks;
  private final boolean myCloneWatchers;
  private final boolean mySendMail;
  private final boolean myCopyGenerators;

  public IssueClonerParams(long targetProjectId, String summaryPrefix, String summarySuffix, String labels, long linkTypeId, boolean inwardLink, boolean cloneComments, boolean cloneAttachments, boolean cloneLinks, boolean cloneSubtasks, boolean cloneWatchers, boolean sendMail, boolean copyGenerators) {
    myTargetProjectId = targetProjectId;
    // The prefix and suffix are trimmed, so "  Copy " becomes "Copy", and null stays null. Labels
    // are stored exactly as given.
    mySummaryPrefix = summaryPrefix == null ? null : summaryPrefix.trim();
    mySummarySuffix = summarySuffix == null ? null : summarySuffix.trim();
    myLabels = labels;
    myLinkTypeId = linkTypeId;
    myInwardLink = inwardLink;
    myCloneComments = cloneComments;
    myCloneAttachments = cloneAttachments;
    myCloneLinks = cloneLinks;
    myCloneSubtasks = cloneSubtasks;
    myCloneWatchers = cloneWatchers;
    mySendMail = sendMail;
    myCopyGenerators = copyGenerators;
  }

  public long getTargetProjectId() {
    return myTargetProjectId;
  }

  public String getSummaryPrefix() {
    return mySummaryPrefix;
  }

  public String getSummarySuffix() {
    return mySummarySuffix;
  }

  public String getLabels() {
    return myLabels;
  }

  public long getLinkTypeId() {
    return myLinkTypeId;
  }

  public boolean isInwardLink() {
    return myInwardLink;
  }

  public boolean isCloneComments() {
    return myCloneComments;
  }

  public boolean isCloneAttachments() {
    return myCloneAttachments;
  }

  public boolean isCloneLinks() {
    return myCloneLinks;
  }

  public boolean isCloneSubtasks() {
    return myCloneSubtasks;
  }

  public boolean isCloneWatchers() {
    return myCloneWatchers;
  }

  public boolean isSendMail() {
    return mySendMail;
  }

  public boolean isCopyGenerators() {
    return myCopyGenerators;
  }
}
