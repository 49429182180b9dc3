/*
 * Provides an attribute for rows holding automation items. It yields the item's identity when the
 * row, followed back through its chain of transient rows, reaches a row with a persistent id, and
 * undefined otherwise. Transient generator items are answered undefined without tracing. A break
 * in the chain is logged and gives an error value.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractSingleRowAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.TransientRow;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.row.IdPartitioning;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

public class UserAddedAutomationProvider extends SimpleAttributeProvider {
  /**
   * The format and the spec share the id "user-added-automation", and the value is the
   * automation's ItemIdentity.
   */
  public static final ValueFormat<ItemIdentity> USER_ADDED_AUTOMATION_FORMAT = new ValueFormat<>("user-added-automation", ItemIdentity.class);
  public static final AttributeSpec<ItemIdentity> USER_ADDED_AUTOMATION = new AttributeSpec<>("user-added-automation", USER_ADDED_AUTOMATION_FORMAT);
  
  private final static ConsiderateLogger log = new ConsiderateLogger(LoggerFactory.getLogger(UserAddedAutomationProvider.class));

  public UserAddedAutomationProvider(RowManager rowManager) {
    registerLoader(new AbstractSingleRowAttributeLoader<ItemIdentity>(USER_ADDED_AUTOMATION) {
      @Nullable
      @Override
      public AttributeValue<ItemIdentity> loadValue(StructureRow row, SingleRowAttributeContext context) {
        ItemIdentity itemId = row.getItemId();
        // Non-automation rows get null instead of an AttributeValue.
        if (!CoreIdentities.isAutomation(itemId))
          return null;
        
        // A generator item whose long id lies in the transient range is undefined without
        // following any rows.
        if (itemId.isLongId() && CoreIdentities.isGenerator(itemId) && IdPartitioning.isTransientId(itemId.getLongId()))
          return AttributeValue.undefined();
        
        try {
          // Each step replaces the row with the one its original id names. The loop stops at a
          // non-transient row or at a transient row whose creator id is persistent.
          while (row instanceof TransientRow) {
            TransientRow tr = (TransientRow) row;
            long creatorId = tr.getCreatorId();
            if (IdPartitioning.isPersistentId(creatorId))
              break;
            long originalId = tr.getOriginalId();
            row = rowManager.getRow(originalId);
          }
        } catch (MissingRowException e) {
          // The key combines the last row reached with the item id. The chain ended at an id the
          // row manager could not find.
          log.warn(row.getRowId() + ":" + itemId, "cannot trace back to original item", e);
          return AttributeValue.error();
        }
        // The row reached decides the result: a persistent row id gives the item identity, and any
        // other id gives undefined.
        if (IdPartitioning.isPersistentId(row.getRowId())) {
          return AttributeValue.of(itemId);
        } else {
          return AttributeValue.undefined();
        }
      }
    });
  }

}
