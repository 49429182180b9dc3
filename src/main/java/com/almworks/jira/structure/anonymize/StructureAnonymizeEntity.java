package com.almworks.jira.structure.anonymize;

import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.AffectedEntityType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One line of the list of data that user anonymization affects: either a described entity with an
 * optional link, or a message key with the number of affected entities.
 */
public class StructureAnonymizeEntity {
  @NotNull private final String myDescription;
  @Nullable private final Integer myCount;
  @Nullable private final String myLinkUrl;
  @Nullable private final String myLinkTextKey;

  public StructureAnonymizeEntity(@NotNull String description, @Nullable String linkUrl, @Nullable String linkTextKey) {
    myDescription = description;
    myCount = null;
    myLinkUrl = linkUrl;
    myLinkTextKey = linkTextKey;
  }

  public StructureAnonymizeEntity(@NotNull String description) {
    this(description, null, null);
  }

  public StructureAnonymizeEntity(@NotNull String descriptionKey, int count) {
    myDescription = descriptionKey;
    myCount = count;
    myLinkUrl = null;
    myLinkTextKey = null;
  }

  /**
   * @return the text, or the message key when there is a count
   */
  @NotNull
  public String getDescription() {
    return myDescription;
  }

  @Nullable
  public Integer getCount() {
    return myCount;
  }

  @Nullable
  public String getLinkUrl() {
    return myLinkUrl;
  }

  @Nullable
  public String getLinkTextKey() {
    return myLinkTextKey;
  }

  /**
   * @return this line as the host's preview shows it; the host translates the description, which
   * is then either a message key or a text that stays as it is
   */
  @NotNull
  public AffectedEntity toAffectedEntity(@NotNull AffectedEntityType type) {
    return AffectedEntity.newBuilder(type).descriptionKey(myDescription)
      .numberOfOccurrences(myCount == null ? null : myCount.longValue()).uri(myLinkUrl, myLinkTextKey).build();
  }
}
