// Stand-in for the Jira host API: one line of the anonymization preview: a description (an i18n key), a count, a link.
package com.atlassian.jira.user.anonymize;

public class AffectedEntity {
  private final AffectedEntityType myType;
  private String myDescriptionKey;
  private Long myNumberOfOccurrences;
  private String myUri;
  private String myUriDisplayNameKey;

  private AffectedEntity(AffectedEntityType type) {
    myType = type;
  }

  public static Builder newBuilder(AffectedEntityType type) {
    return new Builder(new AffectedEntity(type));
  }

  public AffectedEntityType getType() {
    return myType;
  }

  public String getDescriptionKey() {
    return myDescriptionKey;
  }

  public Long getNumberOfOccurrences() {
    return myNumberOfOccurrences;
  }

  public String getUri() {
    return myUri;
  }

  public String getUriDisplayNameKey() {
    return myUriDisplayNameKey;
  }

  public static class Builder {
    private final AffectedEntity myEntity;

    private Builder(AffectedEntity entity) {
      myEntity = entity;
    }

    public Builder descriptionKey(String descriptionKey) {
      myEntity.myDescriptionKey = descriptionKey;
      return this;
    }

    public Builder numberOfOccurrences(Long numberOfOccurrences) {
      myEntity.myNumberOfOccurrences = numberOfOccurrences;
      return this;
    }

    public Builder uri(String uri, String uriDisplayNameKey) {
      myEntity.myUri = uri;
      myEntity.myUriDisplayNameKey = uriDisplayNameKey;
      return this;
    }

    public AffectedEntity build() {
      return myEntity;
    }
  }
}
