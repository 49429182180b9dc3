package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import org.junit.Test;

import java.lang.reflect.Proxy;

import static host.RunningHost.component;
import static org.junit.Assert.*;

public class ItemVisibilityTest {
  /** A comment restricted to a group is hidden from others; a change group is hidden from who may not browse its issue. */
  @Test
  public void commentsAndChangeGroupsFollowTheirRestrictions() {
    UserManager users = component(UserManager.class);
    Comment open = component(CommentManager.class).getCommentById(10000L);
    Comment restricted = (Comment) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Comment.class},
      (proxy, method, args) -> method.getName().equals("getGroupLevel") ? "jira-developers" : method.invoke(open, args));
    StructureItemType<Comment> comments = itemType("type-comment");
    assertTrue(comments.isVisible(open, users.getUserByName("carol")));
    assertFalse(comments.isVisible(restricted, users.getUserByName("carol")));
    assertTrue(comments.isVisible(restricted, users.getUserByName("alice")));

    StructureItemType<Object> changeGroups = itemType("type-change-history-group");
    Object group = changeGroups.accessItem(CoreIdentities.changeHistoryGroup(10000L));
    assertTrue(changeGroups.isVisible(group, users.getUserByName("bob")));
    assertFalse(changeGroups.isVisible(group, null));
  }

  @SuppressWarnings("unchecked")
  private static <T> StructureItemType<T> itemType(String key) {
    return (StructureItemType<T>) component(PluginAccessor.class).getPluginModule("com.almworks.jira.structure:" + key).getModule();
  }
}
