package com.almworks.jira.structure.api.util;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.*;

/**
 * Static helpers: null handling, number parsing, request and spec parameters, JSON, users, texts
 * and URLs.
 */
public class StructureUtil {
  private static final Logger logger = LoggerFactory.getLogger(StructureUtil.class);
  private static final ObjectMapper MAPPER = defaultMapper();
  private static final SecureRandom RANDOM = new SecureRandom();

  // ---- nulls and numbers

  @NotNull
  public static String nn(@Nullable String s) {
    return s == null ? "" : s;
  }

  public static int nn(@Nullable Integer value, int defaultValue) {
    return value == null ? defaultValue : value;
  }

  public static long nn(@Nullable Long value, long defaultValue) {
    return value == null ? defaultValue : value;
  }

  public static <T> T nnv(@Nullable T value, T defaultValue) {
    return value == null ? defaultValue : value;
  }

  public static long nnl(@Nullable Long value) {
    return value == null ? 0L : value;
  }

  public static int nni(@Nullable Integer value) {
    return value == null ? 0 : value;
  }

  /** @return the argument; throws IllegalArgumentException if it is null or blank */
  @NotNull
  public static String nonBlank(@Nullable String s) {
    if (StringUtils.isBlank(s)) throw new IllegalArgumentException("blank string: [" + s + "]");
    return s;
  }

  /** @return the long value of a number or of a decimal string, or {@code defaultValue} */
  public static long lv(@Nullable Object value, long defaultValue) {
    Long r = lvn(value);
    return r == null ? defaultValue : r;
  }

  /** @return the long value of a number or of a decimal string, or null */
  @Nullable
  public static Long lvn(@Nullable Object value) {
    if (value instanceof Number) return ((Number) value).longValue();
    if (value == null) return null;
    try {
      return Long.parseLong(value.toString().trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** @return the int value of a number or of a decimal string, or {@code defaultValue} */
  public static int iv(@Nullable Object value, int defaultValue) {
    if (value instanceof Number) return ((Number) value).intValue();
    if (value == null) return defaultValue;
    try {
      return Integer.parseInt(value.toString().trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /** @return a random non-zero number that tells this run of the plug-in apart from others */
  public static int createRuntimeSignature() {
    int r;
    do {
      r = RANDOM.nextInt();
    } while (r == 0);
    return r;
  }

  /** @return true if the lists have no value in common */
  public static boolean isMutuallyExclusive(@Nullable LongList a, @Nullable LongList b) {
    if (a == null || b == null || a.isEmpty() || b.isEmpty()) return true;
    LongList small = a.size() <= b.size() ? a : b;
    LongList big = small == a ? b : a;
    Set<Long> values = new HashSet<>();
    for (LongIterator it : small) values.add(it.value());
    for (LongIterator it : big) {
      if (values.contains(it.value())) return false;
    }
    return true;
  }

  // ---- parameters: a map value may be a single value, an array or a collection

  @Nullable
  public static String getSingleString(@Nullable Object value) {
    Object first = first(value);
    return first == null ? null : first.toString();
  }

  @Nullable
  public static Long getSingleLong(@Nullable Object value) {
    return lvn(first(value));
  }

  @NotNull
  public static List<String> getStringList(@Nullable Object value) {
    List<String> r = new ArrayList<>();
    for (Object v : asList(value)) {
      if (v != null) r.add(v.toString());
    }
    return r;
  }

  @Nullable
  public static String getSingleParameter(@Nullable Map<String, ?> params, String name) {
    return params == null ? null : getSingleString(params.get(name));
  }

  public static boolean getSingleParameterBoolean(@Nullable Map<String, ?> params, String name) {
    Object value = params == null ? null : first(params.get(name));
    return value instanceof Boolean ? (Boolean) value : value != null && "true".equalsIgnoreCase(value.toString().trim());
  }

  @Nullable
  public static Long getSingleParameterLong(@Nullable Map<String, ?> params, String name) {
    return params == null ? null : getSingleLong(params.get(name));
  }

  @Nullable
  public static Integer getSingleParameterInteger(@Nullable Map<String, ?> params, String name) {
    Long value = getSingleParameterLong(params, name);
    return value == null || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE ? null : value.intValue();
  }

  @NotNull
  public static List<String> getMultiParameter(@Nullable Map<String, ?> params, String name) {
    return getStringList(params == null ? null : params.get(name));
  }

  /** @return the values that are numbers or decimal strings */
  @NotNull
  public static List<Long> getMultiParameterLong(@Nullable Map<String, ?> params, String name) {
    List<Long> r = new ArrayList<>();
    for (Object v : asList(params == null ? null : params.get(name))) {
      Long value = lvn(v);
      if (value != null) r.add(value);
    }
    return r;
  }

  private static Object first(Object value) {
    List<?> list = asList(value);
    return list.isEmpty() ? null : list.get(0);
  }

  private static List<?> asList(Object value) {
    if (value == null) return Collections.emptyList();
    if (value instanceof List) return (List<?>) value;
    if (value instanceof Collection) return new ArrayList<>((Collection<?>) value);
    if (value.getClass().isArray()) {
      List<Object> r = new ArrayList<>();
      for (int i = 0, n = Array.getLength(value); i < n; i++) r.add(Array.get(value, i));
      return r;
    }
    return Collections.singletonList(value);
  }

  // ---- JSON

  @NotNull
  public static ObjectMapper defaultMapper() {
    return new ObjectMapper();
  }

  /** @return a mapper that ignores properties the target class does not have */
  @NotNull
  public static ObjectMapper withUnknownPropertiesMapper() {
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    return mapper;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Class<Map<String, Object>> mapType() {
    return (Class) Map.class;
  }

  /** @return the JSON object as a map, or null if the text is empty or not a JSON object */
  @Nullable
  public static Map<String, Object> fromJson(@Nullable String json) {
    return fromJson(json, mapType());
  }

  /** @return the JSON object as a map, or null if the text is empty or not a JSON object */
  @Nullable
  public static Map<String, Object> fromJson(@Nullable String json, @NotNull ObjectMapper mapper) {
    return fromJson(json, mapType(), mapper);
  }

  @Nullable
  public static <T> T fromJson(@Nullable String json, @NotNull Class<T> type) {
    return fromJson(json, type, MAPPER);
  }

  /** @return the object read from JSON, or null if the text is empty or cannot be read */
  @Nullable
  public static <T> T fromJson(@Nullable String json, @NotNull Class<T> type, @NotNull ObjectMapper mapper) {
    if (StringUtils.isBlank(json)) return null;
    try {
      return mapper.readValue(json, type);
    } catch (IOException | RuntimeException e) {
      logger.warn("cannot read " + type.getSimpleName() + " from JSON: " + e);
      return null;
    }
  }

  @Nullable
  public static String toJson(@Nullable Object object) {
    return toJson(object, MAPPER);
  }

  /** @return the JSON text, or null if the object cannot be written */
  @Nullable
  public static String toJson(@Nullable Object object, @NotNull ObjectMapper mapper) {
    try {
      return mapper.writeValueAsString(object);
    } catch (IOException | RuntimeException e) {
      logger.warn("cannot write JSON for " + object + ": " + e);
      return null;
    }
  }

  /** @return the object made from the map's properties, or null if that fails */
  @Nullable
  public static <T> T fromMap(@Nullable Map<String, ?> map, @NotNull Class<T> type, @NotNull ObjectMapper mapper) {
    if (map == null) return null;
    try {
      return mapper.convertValue(map, type);
    } catch (IllegalArgumentException e) {
      logger.warn("cannot convert map to " + type.getSimpleName() + ": " + e);
      return null;
    }
  }

  /** @return the value as a map with string keys, or null if it is not a map */
  @Nullable
  @SuppressWarnings("unchecked")
  public static Map<String, Object> toMap(@Nullable Object value) {
    if (!(value instanceof Map)) return null;
    for (Object key : ((Map<?, ?>) value).keySet()) {
      if (!(key instanceof String)) return null;
    }
    return (Map<String, Object>) value;
  }

  // ---- permissions

  /** @return a copy of the rules, each rule copied as well */
  @NotNull
  public static List<PermissionRule> copyPermissions(@Nullable Collection<? extends PermissionRule> permissions) {
    List<PermissionRule> r = new ArrayList<>();
    if (permissions != null) {
      for (PermissionRule rule : permissions) {
        if (rule != null) r.add(rule.clone());
      }
    }
    return r;
  }

  // ---- users

  @Nullable
  public static String getUserKey(@Nullable ApplicationUser user) {
    return JiraUsers.getKeyFor(user);
  }

  @Nullable
  public static ApplicationUser getUserByKey(@Nullable String userKey) {
    return JiraUsers.byKey(userKey);
  }

  @Nullable
  public static ApplicationUser getApplicationUserByName(@Nullable String userName) {
    if (userName == null) return null;
    UserManager userManager = ComponentAccessor.getUserManager();
    return userManager == null ? null : userManager.getUserByName(userName);
  }

  /** @return the user name for messages; "anonymous" for no user */
  @NotNull
  public static String username(@Nullable ApplicationUser user) {
    return user == null ? "anonymous" : user.getName();
  }

  /**
   * Old data may hold user names where keys are expected now.
   * @return the key of the user with that name; the argument itself if no such user exists
   */
  @Nullable
  public static String migrateUserNameToUserKey(@Nullable String userName) {
    ApplicationUser user = getApplicationUserByName(userName);
    return user == null ? userName : user.getKey();
  }

  // ---- texts and URLs

  @NotNull
  public static String getTextInCurrentUserLocale(@NotNull String key, Object... args) {
    return getText(null, StructureAuth.getUser(), key, args);
  }

  @NotNull
  public static String getTextInCurrentUserLocale(@NotNull I18nText text) {
    return getTextInCurrentUserLocale(text.getI18nKey(), text.getArguments());
  }

  /**
   * @param locale the locale of the text; if null, the locale of the user
   */
  @NotNull
  public static String getText(@Nullable Locale locale, @Nullable ApplicationUser user, @NotNull String key, Object... args) {
    I18nHelper.BeanFactory factory = ComponentAccessor.getI18nHelperFactory();
    I18nHelper i18n = locale != null ? factory.getInstance(locale) : factory.getInstance(user);
    return i18n.getText(key, args == null ? new Object[0] : args);
  }

  /** @return the configured base URL of the host, without a trailing slash */
  @NotNull
  public static String getBaseUrl() {
    ApplicationProperties properties = JiraComponents.getApplicationProperties();
    String url = properties == null ? null : properties.getString("jira.baseurl");
    return StringUtils.removeEnd(nn(url), "/");
  }

  @NotNull
  public static String encodeURL(@Nullable String s) {
    try {
      return URLEncoder.encode(nn(s), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }

  @NotNull
  public static String decodeURL(@Nullable String s) {
    try {
      return URLDecoder.decode(nn(s), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }

  public static void warnExceptionIfDebug(Logger log, String message, Throwable e) {
    LoggingUtils.warnExceptionIfDebug(log, message, e);
  }
}
