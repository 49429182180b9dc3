// Stand-in for the Jira host API: static access to host services, from a registry the host runtime fills.
package com.atlassian.jira.component;

import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.velocity.VelocityManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ComponentAccessor {
  private static final Map<Class<?>, Object> ourComponents = new ConcurrentHashMap<>();

  private ComponentAccessor() {
  }

  /** Registers the host's instance of a service type. */
  public static <T> void register(Class<T> type, T component) {
    ourComponents.put(type, component);
  }

  /** Null if the host has no such component. */
  public static <T> T getComponent(Class<T> type) {
    return type.cast(ourComponents.get(type));
  }

  public static <T> T getComponentOfType(Class<T> type) {
    return getComponent(type);
  }

  /** Services of other plug-ins are in the same registry. */
  public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
    return getComponent(type);
  }

  public static JiraAuthenticationContext getJiraAuthenticationContext() {
    return getComponent(JiraAuthenticationContext.class);
  }

  public static I18nHelper.BeanFactory getI18nHelperFactory() {
    return getComponent(I18nHelper.BeanFactory.class);
  }

  public static UserManager getUserManager() {
    return getComponent(UserManager.class);
  }

  public static AvatarManager getAvatarManager() {
    return getComponent(AvatarManager.class);
  }

  public static JiraDurationUtils getJiraDurationUtils() {
    return getComponent(JiraDurationUtils.class);
  }

  public static VelocityManager getVelocityManager() {
    return getComponent(VelocityManager.class);
  }
}
