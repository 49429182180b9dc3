package com.almworks.jira.structure.util;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItemImpl;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.plugin.webfragment.SimpleLinkManager;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.URI;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import webwork.action.ActionContext;

/**
 * Static helpers shared by the plug-in's components, actions and resources.
 */
public class Util {
  private static final Logger logger = LoggerFactory.getLogger(Util.class);

  public static final String PLUGIN_KEY = "com.almworks.jira.structure";
  private static final String ISSUE_OPERATIONS_SECTION = "jira.issue.tools";

  /**
   * Each iterator gives "" first and ", " after that, for joining in a loop.
   */
  public static final Iterable<String> COMMA_SEPARATOR = () -> new Iterator<String>() {
    private boolean myFirst = true;

    public boolean hasNext() {
      return true;
    }

    public String next() {
      if (!myFirst) return ", ";
      myFirst = false;
      return "";
    }
  };

  public static boolean equals(@Nullable Object a, @Nullable Object b) {
    return Objects.equals(a, b);
  }

  public static int toInt(long value) {
    return CommonUtil.toInt(value);
  }

  @Nullable
  public static String emptyToNull(@Nullable String s) {
    return s == null || s.isEmpty() ? null : s;
  }

  @Nullable
  public static <T> T cast(@Nullable Object value, @NotNull Class<T> type) {
    return type.isInstance(value) ? type.cast(value) : null;
  }

  /**
   * The first of the two values that has the class, else the default.
   */
  public static <T> T expectEither(@Nullable Object first, @Nullable Object second, @NotNull Class<T> type, T defaultValue) {
    if (type.isInstance(first)) return type.cast(first);
    if (type.isInstance(second)) return type.cast(second);
    return defaultValue;
  }

  public static <E extends Exception> void throwIfNotNull(@Nullable E e) throws E {
    if (e != null) throw e;
  }

  @SafeVarargs
  public static <T> Set<T> hashSet(T... elements) {
    return new HashSet<>(Arrays.asList(elements));
  }

  public static <T> Set<T> linkedHashSet(T[] elements) {
    return new LinkedHashSet<>(Arrays.asList(elements));
  }

  public static <T> SortedSet<T> treeSet(@NotNull Iterable<T> elements) {
    TreeSet<T> r = new TreeSet<>();
    for (T e : elements) r.add(e);
    return r;
  }

  public static <T> Collection<T> toCollection(@Nullable Iterable<T> iterable) {
    if (iterable == null) return Collections.emptyList();
    if (iterable instanceof Collection) return (Collection<T>) iterable;
    List<T> r = new ArrayList<>();
    for (T e : iterable) r.add(e);
    return r;
  }

  @Nullable
  public static <T> T first(@Nullable Iterator<T> iterator) {
    return iterator != null && iterator.hasNext() ? iterator.next() : null;
  }

  /**
   * For a for-each loop over an iterator; the result may be iterated once only.
   */
  public static <T> Iterable<T> iterableOnce(@NotNull Iterator<T> iterator) {
    return () -> iterator;
  }

  public static boolean sortedContains(@Nullable LongList sorted, long value) {
    return sorted != null && sorted.binarySearch(value) >= 0;
  }

  public static <T> void forEachChunk(@NotNull List<T> list, int chunkSize, @NotNull Consumer<List<T>> consumer) {
    int size = Math.max(1, chunkSize);
    for (int from = 0; from < list.size(); from += size) {
      consumer.accept(list.subList(from, Math.min(list.size(), from + size)));
    }
  }

  /**
   * Orders the values by what the function makes of them; a value that it maps to null comes last.
   */
  public static <A, B extends Comparable<? super B>> List<A> orderByTransformer(@NotNull Collection<A> values, @NotNull La<A, B> f) {
    List<A> r = new ArrayList<>(values);
    r.sort(Comparator.comparing(f, Comparator.nullsLast(Comparator.naturalOrder())));
    return r;
  }

  /**
   * Rebuilds an item identity from the parts a buffer stores: a string id if there is one, else the long id.
   */
  @NotNull
  public static ItemIdentity itemId(@NotNull String itemType, long longId, @Nullable String stringId) {
    return stringId != null ? ItemIdentity.stringId(itemType, stringId) : ItemIdentity.longId(itemType, longId);
  }

  public static <T> T withLock(@NotNull Lock lock, @NotNull Supplier<T> f) {
    lock.lock();
    try {
      return f.get();
    } finally {
      lock.unlock();
    }
  }

  public static void withLock(@NotNull Lock lock, @NotNull Runnable f) {
    lock.lock();
    try {
      f.run();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Runs f unless another thread holds the flag; then the default is returned at once.
   */
  public static <T> T withFlag(@NotNull AtomicBoolean flag, @NotNull Supplier<T> f, T busyValue) {
    if (!flag.compareAndSet(false, true)) return busyValue;
    try {
      return f.get();
    } finally {
      flag.set(false);
    }
  }

  /**
   * The check runs under an optimistic read; only if it asks for the action, or the read was
   * disturbed, it runs again under the write lock, followed by the action if still needed.
   */
  public static <T> Optional<T> withOptimistic(@NotNull StampedLock lock, @NotNull Supplier<Boolean> check,
    @NotNull Supplier<Optional<T>> action)
  {
    long stamp = lock.tryOptimisticRead();
    if (stamp != 0) {
      boolean needed;
      try {
        needed = check.get();
      } catch (RuntimeException e) {
        needed = true;
      }
      if (lock.validate(stamp) && !needed) return Optional.empty();
    }
    stamp = lock.writeLock();
    try {
      return check.get() ? action.get() : Optional.empty();
    } finally {
      lock.unlockWrite(stamp);
    }
  }

  @Nullable
  public static <T> T getModuleSafe(@NotNull Class<T> type, @Nullable ModuleDescriptor<?> descriptor) {
    if (descriptor == null) return null;
    try {
      Object module = descriptor.getModule();
      if (type.isInstance(module)) return type.cast(module);
      if (module != null) logger.warn("module " + descriptor.getCompleteKey() + " is not " + type.getName());
    } catch (Exception | LinkageError e) {
      logger.warn("cannot load module " + descriptor.getCompleteKey(), e);
    }
    return null;
  }

  @Nullable
  public static String getStructureVersion() {
    PluginAccessor accessor = ComponentAccessor.getComponent(PluginAccessor.class);
    Plugin plugin = accessor == null ? null : accessor.getPlugin(PLUGIN_KEY);
    return plugin == null ? null : plugin.getPluginInformation().getVersion();
  }

  public static boolean jiraAdminHasAllPermissions() {
    return DarkFeatures.getBoolean("structure.jiraAdminHasAllPermissions");
  }

  public static String getText(@Nullable Locale locale, @NotNull String key, Object... args) {
    return StructureUtil.getText(locale, null, key, args);
  }

  public static String asErrorMessage(@Nullable ErrorCollection errors) {
    return CommonUtil.asErrorMessage(errors);
  }

  @NotNull
  public static String htmlEncode(@Nullable String text) {
    return text == null ? "" : StringEscapeUtils.escapeHtml(text);
  }

  @NotNull
  public static String trimHtml(@Nullable String html) {
    return html == null ? "" : html.trim();
  }

  /**
   * An empty span with the given classes, e.g. for an icon.
   */
  @NotNull
  public static String emptySpan(String... cssClasses) {
    return "<span class=\"" + String.join(" ", cssClasses) + "\"></span>";
  }

  /**
   * The user's display name, with the e-mail address when it may be shown, else the user name.
   */
  @NotNull
  public static String userLabel(@NotNull ApplicationUser user, boolean showEmail) {
    String email = user.getEmailAddress();
    String detail = showEmail && email != null && !email.isEmpty() ? email : user.getName();
    return user.getDisplayName() + " (" + detail + ")";
  }

  /**
   * The text as HTML with the parts that the searcher matches in bold.
   */
  @NotNull
  public static String highlightHtml(@Nullable String text, @Nullable NameSearcher searcher) {
    return searcher == null ? htmlEncode(text) : searcher.wrapMatchHtml(text);
  }

  /**
   * The field's column HTML; a failure gives "" and is logged once per field and exception class.
   */
  @NotNull
  public static String getHtmlSafe(@NotNull ColumnLayoutItemImpl item, Map<?, ?> displayParams, @NotNull Issue issue,
    @NotNull Set<String> thrownExceptionKeys)
  {
    try {
      String html = item.getHtml(displayParams, issue);
      return html == null ? "" : html;
    } catch (Exception | LinkageError e) {
      String key = item.getNavigableField().getId() + ":" + e.getClass().getName();
      if (thrownExceptionKeys.add(key)) {
        logger.warn("cannot render field " + item.getNavigableField().getId() + " for " + issue.getKey(), e);
      }
      return "";
    }
  }

  public static void addSubtasksCondition(@NotNull JqlClauseBuilder builder, boolean subtasks, @NotNull ConstantsManager constantsManager) {
    List<String> ids = new ArrayList<>();
    for (IssueType type : constantsManager.getSubTaskIssueTypeObjects()) {
      ids.add(type.getId());
    }
    if (subtasks) {
      builder.issueType(ids.toArray(new String[0]));
    } else if (!ids.isEmpty()) {
      builder.not().issueType(ids.toArray(new String[0]));
    }
  }

  /**
   * True if every row of the fragment has its item in the other forest too, under a row with the
   * same item as its parent in the fragment (or anywhere, for a root of the fragment).
   */
  public static boolean isSubForest(@NotNull ItemForest fragment, @NotNull ItemForest forest) {
    Map<ItemIdentity, Set<ItemIdentity>> parents = new HashMap<>();
    Forest f = forest.getForest();
    for (int i = 0; i < f.size(); i++) {
      long parent = f.getParent(f.getRow(i));
      parents.computeIfAbsent(forest.getRow(f.getRow(i)).getItemId(), k -> new HashSet<>())
        .add(parent == 0 ? null : forest.getRow(parent).getItemId());
    }
    Forest g = fragment.getForest();
    for (int i = 0; i < g.size(); i++) {
      StructureRow row = fragment.getRow(g.getRow(i));
      Set<ItemIdentity> itemParents = parents.get(row.getItemId());
      if (itemParents == null) return false;
      long parent = g.getParent(row.getRowId());
      if (parent != 0 && !itemParents.contains(fragment.getRow(parent).getItemId())) return false;
    }
    return true;
  }

  /**
   * The forest as text, one row a line, indented with a dot a level.
   */
  @NotNull
  public static String getForestDotsString(@NotNull Forest forest) {
    StringBuilder r = new StringBuilder();
    for (int i = 0; i < forest.size(); i++) {
      for (int d = 0; d < forest.getDepth(i); d++) r.append('.');
      r.append(forest.getRow(i)).append('\n');
    }
    return r.toString();
  }

  @NotNull
  public static List<SimpleLink> getIssueOperations(@Nullable ApplicationUser user, @Nullable HttpServletRequest request) {
    SimpleLinkManager linkManager = ComponentAccessor.getComponent(SimpleLinkManager.class);
    if (linkManager == null) return Collections.emptyList();
    return linkManager.getLinksForSection(ISSUE_OPERATIONS_SECTION, user, new JiraHelper(request));
  }

  /**
   * Puts the request parameters of the current action into the map: a single value as it is,
   * more values as the array.
   */
  public static void reputFormActionContextParametersInto(@NotNull Map<String, Object> params) {
    Map<?, ?> parameters = ActionContext.getParameters();
    if (parameters == null) return;
    for (Map.Entry<?, ?> e : parameters.entrySet()) {
      Object value = e.getValue();
      if (value instanceof Object[] && ((Object[]) value).length == 1) value = ((Object[]) value)[0];
      params.put(String.valueOf(e.getKey()), value);
    }
  }

  /**
   * An absolute URL as it is; a path from the root of the host ("/secure/...") joined to the base URL;
   * else null.
   */
  @Nullable
  public static String getAbsoluteUrlOrNull(@Nullable String url) {
    if (url == null || url.trim().isEmpty()) return null;
    try {
      URI uri = new URI(url.trim());
      if (uri.isAbsolute()) {
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        return scheme.equals("http") || scheme.equals("https") ? uri.toString() : null;
      }
      if (uri.getPath() != null && uri.getPath().startsWith("/") && uri.getAuthority() == null) {
        return StructureUtil.getBaseUrl() + uri;
      }
    } catch (Exception e) {
      logger.debug("bad url " + url, e);
    }
    return null;
  }

  @Nullable
  public static String getCookieValue(@Nullable HttpServletRequest request, @NotNull String name) {
    Cookie[] cookies = request == null ? null : request.getCookies();
    if (cookies == null) return null;
    for (Cookie cookie : cookies) {
      if (name.equals(cookie.getName())) return cookie.getValue();
    }
    return null;
  }

  /**
   * A cookie for the whole host: its path is the context path of the request.
   */
  @NotNull
  public static Cookie createCookie(@NotNull String name, @Nullable String value, @Nullable HttpServletRequest request) {
    Cookie cookie = new Cookie(name, value);
    String path = request == null ? null : request.getContextPath();
    cookie.setPath(path == null || path.isEmpty() ? "/" : path);
    return cookie;
  }
}
