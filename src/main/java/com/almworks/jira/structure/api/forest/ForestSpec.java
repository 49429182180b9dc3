package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.rest.RestForestSpec;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * Says which forest is wanted: that of a structure, or that built for a query ("s-query"),
 * optionally with a title row above it. Immutable; usable as a key.
 */
public final class ForestSpec {
  @Nullable
  private final Long myStructureId;
  private final boolean mySecured;
  @Nullable
  private final SQuery mySQuery;
  private final boolean myTitle;

  private ForestSpec(@Nullable Long structureId, boolean secured, @Nullable SQuery sQuery, boolean title) {
    myStructureId = structureId;
    mySecured = secured;
    mySQuery = sQuery;
    myTitle = title;
  }

  /**
   * The forest of the structure as the current user may see it.
   */
  @NotNull
  public static ForestSpec structure(long structureId) {
    return new ForestSpec(structureId, true, null, false);
  }

  /**
   * The forest of the structure with no access checks.
   */
  @NotNull
  public static ForestSpec unsecuredStructure(long structureId) {
    return new ForestSpec(structureId, false, null, false);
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
      return new ForestSpec(rest.structureId, true, null, title);
    }
    if (rest.structureId == null && rest.sQueryType != null && rest.sQuery != null) {
      return new ForestSpec(null, true, new SQuery(rest.sQueryType, rest.sQuery, Boolean.TRUE.equals(rest.showRecent)), title);
    }
    throw new IllegalArgumentException("forest spec must name either a structure or a query");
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

  @Nullable
  public SQuery getSQuery() {
    return mySQuery;
  }

  public boolean hasTitle() {
    return myTitle;
  }

  @NotNull
  public ForestSpec withoutTitle() {
    return myTitle ? new ForestSpec(myStructureId, mySecured, mySQuery, false) : this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ForestSpec)) return false;
    ForestSpec that = (ForestSpec) o;
    return mySecured == that.mySecured && myTitle == that.myTitle && Objects.equals(myStructureId, that.myStructureId)
      && Objects.equals(mySQuery, that.mySQuery);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myStructureId, mySecured, mySQuery, myTitle);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (myStructureId != null) sb.append("s:").append(myStructureId);
    if (mySQuery != null) sb.append(mySQuery);
    if (!mySecured) sb.append(",unsecured");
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
