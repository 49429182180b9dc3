package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * Says which forest is wanted: that of a structure, or that built for a query ("s-query"),
 * optionally with a title row above it. A secured spec is made for the current user and names the
 * forest without the rows that user may not see; with security overridden, specs are unsecured.
 * Immutable; usable as a key.
 */
public final class ForestSpec {
  @Nullable
  private final Long myStructureId;
  private final boolean mySecured;
  @Nullable
  private final String myUserKey;
  @Nullable
  private final SQuery mySQuery;
  private final boolean myTitle;

  private ForestSpec(@Nullable Long structureId, boolean secured, @Nullable String userKey, @Nullable SQuery sQuery, boolean title) {
    myStructureId = structureId;
    mySecured = secured;
    myUserKey = userKey;
    mySQuery = sQuery;
    myTitle = title;
  }

  /**
   * The forest of the structure as the current user may see it.
   */
  @NotNull
  public static ForestSpec structure(long structureId) {
    return secured(structureId, null, false);
  }

  /**
   * The forest of the structure with no access checks.
   */
  @NotNull
  public static ForestSpec unsecuredStructure(long structureId) {
    return new ForestSpec(structureId, false, null, null, false);
  }

  /**
   * Specs from the REST API are always secured.
   *
   * @throws IllegalArgumentException if the spec names neither a structure nor a query
   */
  @NotNull
  public static ForestSpec fromRest(@Nullable RestForestSpec rest) {
    if (rest == null) throw new IllegalArgumentException("no forest spec");
    boolean title = Boolean.TRUE.equals(rest.title);
    if (rest.structureId != null && rest.sQueryType == null) {
      if (rest.structureId <= 0) throw new IllegalArgumentException("bad structure id " + rest.structureId);
      return secured(rest.structureId, null, title);
    }
    if (rest.structureId == null && rest.sQueryType != null && rest.sQuery != null) {
      return secured(null, new SQuery(rest.sQueryType, rest.sQuery, Boolean.TRUE.equals(rest.showRecent)), title);
    }
    throw new IllegalArgumentException("forest spec must name either a structure or a query");
  }

  @NotNull
  private static ForestSpec secured(@Nullable Long structureId, @Nullable SQuery sQuery, boolean title) {
    boolean secured = !StructureAuth.isSecurityOverridden();
    return new ForestSpec(structureId, secured, secured ? StructureAuth.getUserKey() : null, sQuery, title);
  }

  @NotNull
  public RestForestSpec toRest() {
    RestForestSpec r = new RestForestSpec();
    r.structureId = myStructureId;
    if (mySQuery != null) {
      r.sQueryType = mySQuery.getType();
      r.sQuery = mySQuery.getQuery();
      r.showRecent = mySQuery.isShowRecent() ? Boolean.TRUE : null;
    }
    r.title = myTitle ? Boolean.TRUE : null;
    return r;
  }

  @Nullable
  public Long getStructureId() {
    return myStructureId;
  }

  public boolean isSecured() {
    return mySecured;
  }

  /**
   * @return the user whose view a secured spec names; null for anonymous or unsecured
   */
  @Nullable
  public String getUserKey() {
    return myUserKey;
  }

  @Nullable
  public SQuery getSQuery() {
    return mySQuery;
  }

  public boolean hasTitle() {
    return myTitle;
  }

  @NotNull
  public ForestSpec withoutTitle() {
    return myTitle ? new ForestSpec(myStructureId, mySecured, myUserKey, mySQuery, false) : this;
  }

  /**
   * @return the spec of the same forest with nothing hidden
   */
  @NotNull
  public ForestSpec unsecured() {
    return mySecured ? new ForestSpec(myStructureId, false, null, mySQuery, myTitle) : this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ForestSpec)) return false;
    ForestSpec that = (ForestSpec) o;
    return mySecured == that.mySecured && myTitle == that.myTitle && Objects.equals(myStructureId, that.myStructureId)
      && Objects.equals(myUserKey, that.myUserKey) && Objects.equals(mySQuery, that.mySQuery);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myStructureId, mySecured, myUserKey, mySQuery, myTitle);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (myStructureId != null) sb.append("s:").append(myStructureId);
    if (mySQuery != null) sb.append(mySQuery);
    if (!mySecured) sb.append(",unsecured");
    else if (myUserKey != null) sb.append(",u:").append(myUserKey);
    if (myTitle) sb.append(",title");
    return sb.toString();
  }

  /**
   * A query of some type (e.g. "jql", "text") whose results make the forest.
   */
  public static final class SQuery {
    @NotNull
    private final String myType;
    @NotNull
    private final String myQuery;
    private final boolean myShowRecent;

    public SQuery(@NotNull String type, @NotNull String query, boolean showRecent) {
      myType = type;
      myQuery = query;
      myShowRecent = showRecent;
    }

    @NotNull
    public String getType() {
      return myType;
    }

    @NotNull
    public String getQuery() {
      return myQuery;
    }

    public boolean isShowRecent() {
      return myShowRecent;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof SQuery)) return false;
      SQuery that = (SQuery) o;
      return myShowRecent == that.myShowRecent && myType.equals(that.myType) && myQuery.equals(that.myQuery);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myType, myQuery, myShowRecent);
    }

    @Override
    public String toString() {
      return "sq:" + myType + ":" + myQuery + (myShowRecent ? ",recent" : "");
    }
  }
}
