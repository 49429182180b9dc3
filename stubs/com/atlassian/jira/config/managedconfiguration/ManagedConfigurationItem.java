// Stand-in for the Jira host API: management state of a configuration item such as a custom field.
package com.atlassian.jira.config.managedconfiguration;

public final class ManagedConfigurationItem {
  private final String myItemId;
  private final boolean myManaged;
  /**
   * The access level is kept and copied by the builder but, unlike Jira's class, has no getter
   * here.
   */
  private final ConfigurationItemAccessLevel myAccessLevel;

  public ManagedConfigurationItem(String itemId, boolean managed, ConfigurationItemAccessLevel accessLevel) {
    myItemId = itemId;
    myManaged = managed;
    myAccessLevel = accessLevel;
  }

  public String getItemId() {
    return myItemId;
  }

  public boolean isManaged() {
    return myManaged;
  }

  /** A builder that starts from this item. */
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {
    private final String myItemId;
    private boolean myManaged;
    private ConfigurationItemAccessLevel myAccessLevel;

    private Builder(ManagedConfigurationItem item) {
      myItemId = item.myItemId;
      myManaged = item.myManaged;
      myAccessLevel = item.myAccessLevel;
    }

    public Builder setManaged(boolean managed) {
      myManaged = managed;
      return this;
    }

    public Builder setConfigurationItemAccessLevel(ConfigurationItemAccessLevel accessLevel) {
      myAccessLevel = accessLevel;
      return this;
    }

    public ManagedConfigurationItem build() {
      return new ManagedConfigurationItem(myItemId, myManaged, myAccessLevel);
    }
  }
}
