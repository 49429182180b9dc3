/*
 * Keeps an unchangeable list of view ids and an optional default view id. Builder is a mutable
 * form of the same two values with getters and setters, which JSON binding can fill while ignoring
 * unknown properties, and build turns it into a ViewSettings.
 */
package com.almworks.jira.structure.api.view;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The views associated with a structure, as offered in its views menu, and the one opened by
 * default.
 */
public class ViewSettings {
  @NotNull
  private final List<Long> myViews;
  @Nullable
  private final Long myDefaultView;

  public ViewSettings(@Nullable List<Long> views, @Nullable Long defaultView) {
    // The list is copied before it is wrapped, so later changes to the caller's list are not seen;
    // null gives an empty list. The default id is not checked against the list.
    myViews = views == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(views));
    myDefaultView = defaultView;
  }

  @NotNull
  public List<Long> getViews() {
    return myViews;
  }

  @Nullable
  public Long getDefaultView() {
    return myDefaultView;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Builder {
    private List<Long> myViews = new ArrayList<>();
    private Long myDefaultView;

    public List<Long> getViews() {
      return myViews;
    }

    public void setViews(@Nullable List<Long> views) {
      // Copies the list so the builder never shares the caller's list; build copies it again, so
      // later builder changes don't reach a ViewSettings that was already built.
      myViews = views == null ? new ArrayList<>() : new ArrayList<>(views);
    }

    public Long getDefaultView() {
      return myDefaultView;
    }

    public void setDefaultView(Long defaultView) {
      myDefaultView = defaultView;
    }

    public ViewSettings build() {
      return new ViewSettings(myViews, myDefaultView);
    }
  }
}
