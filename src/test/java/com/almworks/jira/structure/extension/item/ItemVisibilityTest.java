/*
 * Checks the visibility rules of three item types, comments and change history groups and items,
 * fetched from the plugin by module key. A proxy of a stored comment stands for a group-restricted
 * one, so only its group level differs. The change history types are checked for a named user and
 * for a null user.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import org.junit.Test;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;

import java.lang.reflect.Proxy;

import static host.RunningHost.component;
import static org.junit.Assert.*;

public class ItemVisibilityTest {
  /** A comment restricted to a group is hidden from others; a change group and its changes are hidden from who may not browse their issue. */
  @Test
  public void commentsAndChangeGroupsFollowTheirRestrictions() {
    UserManager users = component(UserManager.class);
    Comment open = component(CommentManager.class).getCommentById(10000L);
    // Only getGroupLevel is answered by the proxy; every other call goes to comment 10000, so the
    // two comments differ in nothing else.
    Comment restricted = (Comment) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Comment.class},
      (proxy, method, args) -> method.getName().equals("getGroupLevel") ? "jira-developers" : method.invoke(open, args));
    StructureItemType<Comment> comments = itemType("type-comment");
    assertTrue(comments.isVisible(open, users.getUserByName("carol")));
    // carol is not in jira-developers and may not see the restricted comment, while alice may.
    assertFalse(comments.isVisible(restricted, users.getUserByName("carol")));
    assertTrue(comments.isVisible(restricted, users.getUserByName("alice")));

    StructureItemType<Object> changeGroups = itemType("type-change-history-group");
    Object group = changeGroups.accessItem(CoreIdentities.changeHistoryGroup(10000L));
    assertTrue(changeGroups.isVisible(group, users.getUserByName("bob")));
    // A null user, with no right to browse the issue, sees neither the change group nor its
    // change.
    assertFalse(changeGroups.isVisible(group, null));

    StructureItemType<Object> changeItems = itemType("type-change-history-item");
    // Looks up the first stored change item of group 10000 to get its id.
    long itemId = component(OfBizDelegator.class).findByCondition("ChangeItem", new EntityExpr("group", EntityOperator.EQUALS, 10000L), null, null)
      .get(0).getLong("id");
    Object change = changeItems.accessItem(CoreIdentities.changeHistoryItem(itemId));
    assertTrue(changeItems.isVisible(change, users.getUserByName("bob")));
    assertFalse(changeItems.isVisible(change, null));
  }

  @SuppressWarnings("unchecked")
  private static <T> StructureItemType<T> itemType(String key) {
    // The unchecked cast trusts that the module under this key is an item type of T.
    return (StructureItemType<T>) component(PluginAccessor.class).getPluginModule("com.almworks.jira.structure:" + key).getModule();
  }
}
