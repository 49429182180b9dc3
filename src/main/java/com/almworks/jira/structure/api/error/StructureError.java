package com.almworks.jira.structure.api.error;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An error with a unique numeric code and a category. Usually implemented by an enum that declares
 * its {@link CodeRange}. The default methods start a {@link StructureException} for this error.
 */
public interface StructureError {
  int getCode();

  @NotNull
  StructureErrorCategory getCategory();

  @NotNull
  default StructureException.Builder builder() {
    return new StructureException.Builder(this);
  }

  @NotNull
  default StructureException.Builder forStructure(@Nullable Long structureId) {
    return builder().forStructure(structureId);
  }

  @NotNull
  default StructureException.Builder forItem(@Nullable ItemIdentity itemId) {
    return builder().forItem(itemId);
  }

  @NotNull
  default StructureException.Builder forIssue(@Nullable Long issueId) {
    return forItem(issueId == null ? null : CoreIdentities.issue(issueId));
  }

  @NotNull
  default StructureException withMessage(@Nullable String message) {
    return builder().withMessage(message);
  }

  @NotNull
  default StructureException withLocalizedMessage(@NotNull String messageKey, Object... arguments) {
    return builder().withLocalizedMessage(messageKey, arguments);
  }

  /**
   * The range of codes that an error enum may use.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @interface CodeRange {
    int from();
    int to();
  }
}
