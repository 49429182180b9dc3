/*
 * Renders a user as HTML through a Velocity template. render resolves the user's profile by
 * username, and renderTemplate combines the default Velocity parameters for the current
 * authentication context with values taken from the profile. It then evaluates the user template
 * file with them. A null user or a missing profile gives null instead of HTML.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.template.TemplateSource;
import com.atlassian.jira.template.TemplateSources;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.collect.CompositeMap;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserHtmlRenderer {
  private final UserManager myUserManager;
  private final VelocityTemplatingEngine myVelocityEngine;
  private final VelocityRequestContextFactory myVelocityContextFactory;
  private final StructurePluginHelper myHelper;

  public UserHtmlRenderer(UserManager userManager, VelocityTemplatingEngine velocityTemplateEngine, VelocityRequestContextFactory velocityContextFactory, StructurePluginHelper helper) {
    myUserManager = userManager;
    myVelocityEngine = velocityTemplateEngine;
    myVelocityContextFactory = velocityContextFactory;
    myHelper = helper;
  }

  @Nullable
  public String render(@Nullable ApplicationUser user, @Nullable String view) {
    if (user == null)
      return null;
    UserProfile profile = myUserManager.getUserProfile(user.getUsername());
    return profile == null ? null : renderTemplate(profile, view);
  }

  @Nullable
  private String renderTemplate(@NotNull UserProfile profile, @Nullable String view) {
    // The default parameters are built into a fresh map on each call, for the context from the
    // plugin helper.
    Map<String, Object> baseParams = myVelocityContextFactory.getDefaultVelocityParams(new HashMap<>(), myHelper.getAuthenticationContext());
    // ImmutableMap.of rejects null values, which is why view is defaulted to an empty string. The
    // profile URL is the base URL followed by the profile page URI.
    Map<String, Object> extraParams = ImmutableMap.of(
            "url", StructureUtil.getBaseUrl() + profile.getProfilePageUri().toString(),
            "username", profile.getUsername(),
            "displayName", profile.getFullName(),
            "avatarUrl", profile.getProfilePictureUri().toString(),
            "view", Objects.toString(view, "")
    );

    TemplateSource template = TemplateSources.file("/templates/structure/field/user.vm");
    // Both parameter maps are combined into one view for a single rendering, and the template
    // output is returned as HTML.
    return myVelocityEngine.render(template).applying(CompositeMap.of(extraParams, baseParams)).asHtml();
  }

}
