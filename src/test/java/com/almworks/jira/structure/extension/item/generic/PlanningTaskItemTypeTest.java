/*
 * Creates a planning task through its item type, looked up by module key, first as a dummy row and
 * then as a stored item. The stored item's name and description come from the summary and
 * description values. A second call without a summary is made with the same error collection and
 * must return null and report under "summary".
 */
package com.almworks.jira.structure.extension.item.generic;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.CreatableItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugin.PluginAccessor;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static host.RunningHost.asUser;
import static host.RunningHost.component;
import static org.junit.Assert.*;

public class PlanningTaskItemTypeTest {
  /** A planning task is created from field values through its item type; without a summary, nothing is created. */
  @Test
  public void createsPlanningTaskFromFieldValues() {
    CreatableItemType type = (CreatableItemType) component(PluginAccessor.class)
      .getPluginModule("com.almworks.jira.structure:type-planning-task").getModule();
    Map<String, Object> values = new HashMap<>();
    values.put("summary", "Plan the release");
    values.put("description", "before June");
    asUser("admin", () -> {
      try {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        // The dummy row already carries the summary as its item name, before anything is stored.
        StructureRow dummy = type.createDummyRow(-5, 0, values, errors);
        assertEquals("Plan the release", dummy.getItem(GenericItem.class).getName());
        ItemIdentity id = type.createItem(values, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());
        assertTrue(CoreIdentities.isPlanningTask(id));
        GenericItem item = component(GenericItemManager.class).getItem(id);
        assertEquals("Plan the release", item.getName());
        assertEquals("before June", item.getDescription());

        // The same values map and error collection are reused, so the missing summary is the only
        // change.
        values.remove("summary");
        assertNull(type.createItem(values, errors));
        assertTrue(errors.getErrors().containsKey("summary"));
      } catch (StructureException e) {
        // The lambda cannot throw the checked StructureException, so it is rethrown unchecked to
        // fail the test.
        throw new IllegalStateException(e);
      }
    });
  }
}
