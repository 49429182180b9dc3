package com.almworks.jira.structure.api.effector.process;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.I18nText;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * An effect applied by an effector process, as recorded.
 */
public interface EffectRecord {
  long getProcessId();

  /**
   * @return the index of the effect in the preview of the process
   */
  int getPreviewIndex();

  long getTimestamp();

  @NotNull
  I18nText getEffectMessage();

  boolean isError();

  /**
   * @return the effect that undoes this one, or null
   */
  @Nullable
  StoredEffect getUndoEffect();

  @NotNull
  List<ItemIdentity> getAffectedItems();
}
