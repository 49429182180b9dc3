/*
 * Reports whether attachments are enabled. It first calls AttachmentManager.attachmentsEnabled. If
 * that method is absent at runtime, it loads AttachmentConfigManager by name, gets that component
 * from ComponentAccessor and calls isAttachmentsEnabled on it reflectively.
 */
package com.almworks.jira.structure.util;

import com.almworks.structure.commons.util.CommonHacks;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.AttachmentManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentAdapter {
  private static final Logger logger = LoggerFactory.getLogger(AttachmentAdapter.class);

  private final AttachmentManager myAttachmentManager;

  public AttachmentAdapter(AttachmentManager attachmentManager) {
    myAttachmentManager = attachmentManager;
  }

  public boolean attachmentsEnabled() {
    try {
      return myAttachmentManager.attachmentsEnabled();
    } catch (NoSuchMethodError ignore) {
      return isAttachmentsEnabled();
    }
  }

  private boolean isAttachmentsEnabled() {
    try {
      Class<?> attachmentConfigManagerClass = getClass().getClassLoader()
          .loadClass("com.atlassian.jira.config.util.AttachmentConfigManager");
      Object obj = ComponentAccessor.getComponent(attachmentConfigManagerClass);
      // Boolean.TRUE.equals turns a null or non-Boolean result into false.
      return Boolean.TRUE.equals(CommonHacks.callMethod(obj, "isAttachmentsEnabled"));
    } catch (Exception e) {
      logger.error("Error checking attachments enabled", e);
      return false;
    }
  }
}
