package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.row.StructureRow;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The context of calculating a child's value from its parent's value.
 */
public interface PropagateAttributeContext extends AttributeLoaderContext {
  /**
   * @return the index of the row among the children of its parent
   */
  int getIndex();

  /**
   * The context of the parent whose children get values.
   */
  interface Parent extends AttributeContext {
    /**
     * @return the parent, or null for the super root
     */
    @Nullable
    StructureRow getParent();

    @NotNull
    List<StructureRow> getChildren();
  }
}
