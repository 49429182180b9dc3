/*
 * Checks on a running host how field updates made through the planning task manager land on a
 * generic planning task item. builder and task cast the manager's results to the generic item
 * implementations. Updates are written with set(...).update() and read back through
 * GenericItemFieldAccessor or the item itself. The steps build on each other: each check sees what
 * the earlier updates left.
 */
package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.planningtask.PlanningTaskManager;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;
import org.junit.Test;

import java.util.Arrays;

import static host.RunningHost.component;
import static org.junit.Assert.*;

/** Field updates of planning tasks, as other apps make them through the planning task manager. */
public class GenericItemFieldsTest {
  /**
   * Taken from the running host when the instance is created, like the field definitions below.
   */
  private final PlanningTaskManager myTasks = component(PlanningTaskManager.class);
  private final KnownStructureFields myFields = component(KnownStructureFields.class);

  @Test
  public void updatesMergeIntoTheFieldsOfTheItem() throws StructureException {
    GenericItemManager items = component(GenericItemManager.class);
    // Creates a planning task named "task"; the manager's methods take its long id.
    ItemIdentity id = items.createItem(CoreItemTypes.PLANNING_TASK, GenericItem.named("task").build());
    // a first estimate sets both; once there, each goes its own way
    builder(id).set(myFields.getOriginalEstimateField(), 3600L).update();
    // Only the original estimate is set, yet the remaining estimate gets 3600 as well.
    assertEstimates(id, 3600L, 3600L);
    builder(id).set(myFields.getOriginalEstimateField(), 7200L).set(myFields.getLabelsField(), Arrays.asList("a", "b")).update();
    // A second original estimate leaves the remaining one at 3600.
    assertEstimates(id, 7200L, 3600L);

    // summary and description go to the item's name and description, not among the fields
    builder(id).set(myFields.getSummaryField(), "renamed").set(myFields.getDescriptionField(), "text").update();
    GenericItem item = items.getItem(id);
    assertEquals("renamed", item.getName());
    assertEquals("text", item.getDescription());
    assertEquals("[a, b]", task(id).getLabels().toString());
    // Fields live in the item's parameters, and extractFieldsMap reads them from there.
    assertFalse(GenericItemFieldsUtil.extractFieldsMap(item.getParameters()).containsKey("summary"));

    // null values remove fields; with none left, the item keeps no field map
    builder(id).set(myFields.getOriginalEstimateField(), null).set(myFields.getRemainingEstimateField(), null)
      .set(myFields.getLabelsField(), null).update();
    assertEstimates(id, null, null);
    // FIELDS_KEY is the parameter holding the field map, gone once every field has been set to
    // null.
    assertFalse(items.getItem(id).getParameters().containsKey(GenericItemFieldsUtil.FIELDS_KEY));
  }

  private GenericItemFieldAccessorManager.FieldUpdateBuilder builder(ItemIdentity id) {
    // Cast to the generic item builder so that set and update can be chained on it.
    return (GenericItemFieldAccessorManager.FieldUpdateBuilder) myTasks.getUpdateBuilder(id.getLongId());
  }

  private GenericItemFieldAccessor task(ItemIdentity id) {
    // Cast so the estimates and labels can be read through the generic item accessor.
    return (GenericItemFieldAccessor) myTasks.getPlanningTask(id.getLongId());
  }

  private void assertEstimates(ItemIdentity id, Long original, Long remaining) {
    GenericItemFieldAccessor task = task(id);
    assertEquals(original, task.getOriginalEstimate());
    assertEquals(remaining, task.getRemainingEstimate());
  }
}
