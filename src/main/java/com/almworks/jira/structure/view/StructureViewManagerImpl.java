/*
 * Stores views and per-structure view settings in a property service as JSON strings, reading the
 * whole view list afresh on each call and writing it back whole after a change. Reads filter by
 * hasLevel, which treats the user as ADMIN when security is overridden and otherwise asks the
 * permissions accessor for the current user's level. Changes to the list (delete, restore, a
 * view's saveChanges) run while holding this manager's monitor, so no two load-modify-store
 * sequences interleave. Views are handed out as ViewImpl wrappers around the loaded bean, whose
 * edits stay in memory until saveChanges.
 */
package com.almworks.jira.structure.view;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.permissions.PermissionsAccessor;
import com.almworks.jira.structure.rest.v1.data.RestViewSpecification;
import com.almworks.structure.commons.permissions.PermissionUtils;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Views kept in the plug-in's properties: all views as one JSON list, and the view settings of each
 * structure and the default ones as JSON under keys of their own. Access is decided by the view's
 * owner and permission rules for the current user.
 */
public class StructureViewManagerImpl implements StructureViewManager {
  private static final String KEY_VIEWS = "view.views";
  /**
   * Settings of structure 42 are kept under "view.settings.42".
   */
  private static final String KEY_SETTINGS_PREFIX = "view.settings.";
  private static final String KEY_DEFAULT_SETTINGS = "view.defaultSettings";

  private final PropertyService myProperties;
  private final PermissionsAccessor myPermissions;

  public StructureViewManagerImpl(PropertyService properties, PermissionsAccessor permissions) {
    myProperties = properties;
    myPermissions = permissions;
  }

  @NotNull
  @Override
  public List<StructureView> getViews(@Nullable PermissionLevel level) {
    ApplicationUser user = StructureAuth.getUser();
    List<StructureView> r = new ArrayList<>();
    // Loads and parses the full list on every call; a view is returned only if the user's level is
    // not NONE and includes the requested one.
    for (StoredView view : load()) {
      if (hasLevel(view, user, level)) r.add(new ViewImpl(view));
    }
    return r;
  }

  @NotNull
  @Override
  public StructureView getView(@Nullable Long viewId, @Nullable PermissionLevel level) throws StructureException {
    // Throws rather than returning null when the view is missing or not accessible at the
    // requested level.
    return new ViewImpl(getAccessible(viewId, level));
  }

  @Override
  public boolean isAccessible(@Nullable Long viewId, @Nullable PermissionLevel level) {
    // A null id finds nothing, so the answer is false.
    StoredView view = find(load(), viewId);
    return view != null && hasLevel(view, StructureAuth.getUser(), level);
  }

  @Override
  public synchronized void deleteView(@Nullable Long viewId) throws StructureException {
    // Fails unless the view exists and the current user may administer it; only then is the list
    // reloaded and the entry removed.
    getAccessible(viewId, PermissionLevel.ADMIN);
    List<StoredView> views = load();
    // Removes every entry with that id, so several entries stored under one id are all dropped.
    views.removeIf(v -> Objects.equals(v.getId(), viewId));
    store(views);
  }

  @Override
  public void restoreView(@NotNull StructureViewBean view, @NotNull ViewSpecification specification) {
    // Builds the stored entry straight from the bean and specification, with no permission check,
    // and replaces any entry with the same id.
    StoredView stored = new StoredView();
    stored.setId(view.getId());
    stored.setName(view.getName());
    stored.setDescription(view.getDescription());
    stored.setOwner(view.getOwner());
    stored.setPermissions(view.getPermissions());
    stored.spec = RestViewSpecification.fromBean(specification);
    replace(stored);
  }

  @Nullable
  @Override
  public ViewSettings getViewSettings(@Nullable Long structureId) {
    if (structureId == null) return null;
    // When the parse gives null, null is returned rather than default settings.
    ViewSettings.Builder settings = StructureUtil.fromJson(myProperties.getString(KEY_SETTINGS_PREFIX + structureId, null), ViewSettings.Builder.class);
    return settings == null ? null : settings.build();
  }

  @Override
  public void setViewSettings(@Nullable Long structureId, @Nullable ViewSettings settings) throws StructureException {
    // Null settings delete the key, so the structure has no settings of its own afterwards.
    if (structureId == null) throw StructureErrors.INVALID_PARAMETER.withMessage("no structure for view settings");
    if (settings == null) {
      myProperties.remove(KEY_SETTINGS_PREFIX + structureId);
    } else {
      myProperties.set(KEY_SETTINGS_PREFIX + structureId, StructureUtil.toJson(settings));
    }
  }

  @Override
  public void setDefaultViewSettings(@NotNull ViewSettings settings) {
    myProperties.set(KEY_DEFAULT_SETTINGS, StructureUtil.toJson(settings));
  }

  @NotNull
  private StoredView getAccessible(@Nullable Long viewId, @Nullable PermissionLevel level) throws StructureException {
    StoredView view = find(load(), viewId);
    // Missing and inaccessible views give the same error, so the message does not tell whether the
    // view exists.
    if (view == null || !hasLevel(view, StructureAuth.getUser(), level)) {
      throw StructureErrors.INVALID_PARAMETER.withMessage("view " + viewId + " does not exist or is not accessible");
    }
    return view;
  }

  private boolean hasLevel(@NotNull StoredView view, @Nullable ApplicationUser user, @Nullable PermissionLevel level) {
    // NONE fails every check whatever includes would say; overridden security skips the
    // permissions accessor entirely.
    PermissionLevel actual = StructureAuth.isSecurityOverridden() ? PermissionLevel.ADMIN : myPermissions.getViewPermissionLevel(view, user);
    return actual != PermissionLevel.NONE && actual.includes(level);
  }

  @Nullable
  private static StoredView find(@NotNull List<StoredView> views, @Nullable Long viewId) {
    // Null never matches, not even a stored view whose id is null.
    if (viewId == null) return null;
    for (StoredView view : views) {
      if (viewId.equals(view.getId())) return view;
    }
    return null;
  }

  @NotNull
  private List<StoredView> load() {
    StoredView[] views = StructureUtil.fromJson(myProperties.getString(KEY_VIEWS, null), StoredView[].class);
    // Copied into an ArrayList because Arrays.asList gives a fixed-size list, on which the
    // removeIf and add in deleteView and replace would throw UnsupportedOperationException.
    return views == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(views));
  }

  private void store(@NotNull List<StoredView> views) {
    // Writes the whole list as one JSON value, replacing what was stored.
    myProperties.set(KEY_VIEWS, StructureUtil.toJson(views));
  }

  /**
   * Drops any entry with the same id and appends the new one, so a replaced view moves to the end:
   * ids [1, 2, 3] with 2 replaced become [1, 3, 2].
   */
  private synchronized void replace(@NotNull StoredView view) {
    List<StoredView> views = load();
    views.removeIf(v -> Objects.equals(v.getId(), view.getId()));
    views.add(view);
    store(views);
  }

  /**
   * A view as kept in the properties: the bean that permissions are checked on, and its columns.
   */
  static class StoredView extends StructureViewBean {
    /**
     * The view's columns, written and read along with the bean in the views list; may be null.
     */
    public RestViewSpecification spec;
  }

  /**
   * Holds the loaded bean itself, so setOwner changes it in place without touching storage.
   */
  private class ViewImpl implements StructureView {
    private final StoredView myView;

    ViewImpl(StoredView view) {
      myView = view;
    }

    public Long getId() {
      return myView.getId();
    }

    public String getName() {
      return myView.getName();
    }

    public String getDescription() {
      return myView.getDescription();
    }

    @NotNull
    public ViewSpecification getSpecification() {
      // A view saved without columns reads back as a specification built from null.
      return myView.spec == null ? new ViewSpecification(null) : myView.spec.toSpec();
    }

    @Nullable
    public ApplicationUser getOwner() {
      PermissionSubject owner = myView.getOwner();
      // Only an owner that is a Jira user subject maps to a user; any other subject, or none,
      // gives null.
      return owner instanceof PermissionSubject.JiraUser ? StructureUtil.getUserByKey(((PermissionSubject.JiraUser) owner).getUserKey()) : null;
    }

    public StructureView setOwner(@Nullable ApplicationUser owner) {
      // Changes the in-memory bean only; saveChanges writes it.
      myView.setOwner(owner == null ? null : new PermissionSubject.JiraUser(owner));
      return this;
    }

    public boolean isPublic() {
      // Public means some SetLevel rule gives Anyone a level other than NONE; rules of other kinds
      // are ignored.
      return myView.getPermissions().stream().anyMatch(r -> r instanceof PermissionRule.SetLevel
        && ((PermissionRule.SetLevel) r).getSubject() instanceof PermissionSubject.Anyone
        && ((PermissionRule.SetLevel) r).getLevel() != PermissionLevel.NONE);
    }

    public boolean isShared() {
      return PermissionUtils.isShared(myView.getPermissions());
    }

    public void saveChanges() throws StructureException {
      synchronized (StructureViewManagerImpl.this) {
        // The check loads the stored copy, so it runs against the permissions as saved, not the
        // edited ones; holding the manager's lock keeps a delete from landing between check and
        // write.
        getAccessible(myView.getId(), PermissionLevel.ADMIN);
        replace(myView);
      }
    }
  }
}
