/*
 * Builds loaders for the "user-property" attribute, which reads a custom property of the Jira user
 * whose key is produced by another text attribute. createAttributeLoader checks the spec id and
 * parameters, then returns a derived loader. That loader takes each user key from its dependency,
 * adds that user to the trail and reads the prefixed property through the UserPropertyManager
 * given to the constructor. A missing property set, an absent property, a null value or a failed
 * read each give no value.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.SpecParams;
import com.atlassian.jira.user.UserPropertyManager;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPropertyProvider implements AttributeLoaderProvider {
  private static final Logger logger = LoggerFactory.getLogger(UserPropertyProvider.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  public static final String ATTRIBUTE_ID = "user-property";
  /**
   * The prefix is put before the requested name, so propertyName "team" is looked up as
   * "jira.meta.team".
   */
  public static final String CUSTOM_PROPERTY_PREFIX = "jira.meta.";

  private final UserPropertyManager myPropertyManager;

  public UserPropertyProvider(UserPropertyManager propertyManager) {
    myPropertyManager = propertyManager;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context)
    throws StructureProviderException
  {
    // Returning null leaves the spec to other providers.
    if (!attributeSpec.is(ATTRIBUTE_ID))
      return null;

    SpecParams params = attributeSpec.getParams();
    AttributeSpec<String> userKeyAttribute = params.getAttributeParameter("userKey", ValueFormat.TEXT);
    String propertyName = params.getString("propertyName");
    // Both parameters are required: a blank property name or a missing userKey attribute leaves
    // the spec unhandled rather than failing.
    if (!StringUtils.isEmpty(propertyName) && userKeyAttribute != null) {
      return new UserPropertyLoader(attributeSpec.as(ValueFormat.TEXT), userKeyAttribute,
        CUSTOM_PROPERTY_PREFIX + propertyName);
    }

    return null;
  }

  private class UserPropertyLoader extends SimpleDerivedAttributeLoader<String, String> {
    private final String myPropertyName;

    public UserPropertyLoader(AttributeSpec<String> spec, AttributeSpec<String> userKeyAttribute,
      String propertyName)
    {
      super(spec, userKeyAttribute);
      myPropertyName = propertyName;
    }

    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      // Declares the trail as a context dependency, which matches the addTrail call in getValue.
      return Collections.singleton(AttributeContextDependency.TRAIL);
    }

    @Nullable
    @Override
    protected String getValue(@NotNull String value, DerivedAttributeContext context) {

      // The dark feature is checked before the trail or any property is touched, so while it is on
      // no user is recorded and every value is null.
      if (isDisabledThroughDarkFeature())
        return null;

      // The user goes into the trail before the lookup, so it is recorded even when the property
      // turns out to be missing.
      context.addTrail(CoreIdentities.user(value));

      try {
        PropertySet ps = myPropertyManager.getPropertySetForUserKey(value);
        // A user without a property set, or without this property, has no value rather than an
        // empty string.
        if (ps == null || !ps.exists(myPropertyName)) {
          return null;
        }

        Object propertyValue = ps.getAsActualType(myPropertyName);
        if (propertyValue == null) {
          return null;
        }

        // String.valueOf turns any stored type into text; for example, a stored number 5 becomes
        // "5".
        return String.valueOf(propertyValue);
      } catch (PropertyException e) {
        // this is fine, treated as no value
        return null;
      } catch (Exception e) {
        // Any other failure is logged as a warning with the property name and user key, and is
        // also treated as no value.
        considerateLogger.warn(myPropertyName, ": cannot read value for user " + value);
        return null;
      }
    }

    private boolean isDisabledThroughDarkFeature() {
      return DarkFeatures.getBoolean("structure.userPropertyAttribute.disable");
    }
  }
}
