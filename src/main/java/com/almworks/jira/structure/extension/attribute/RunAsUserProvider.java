/*
 * Supplies the "run-as-user" attribute for generator items: the owner of the structure that owns
 * the generator. The loader goes from the generator id through the generator manager to the owning
 * structure id, reads that structure with VIEW permission, and looks up its owner by user key. The
 * structure and the user, when there is one, are added to the trail, which the loader declares as
 * its only context dependency. Every other outcome, including any StructureException along the
 * way, gives undefined.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.generator.GeneratorManagerInternals;
import com.almworks.jira.structure.row.IdPartitioning;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RunAsUserProvider extends SimpleAttributeProvider {
  /**
   * The value is a user object in the core USER format, not a name or key.
   */
  public static final AttributeSpec<ApplicationUser> RUN_AS_USER_SPEC = new AttributeSpec<>("run-as-user", CoreAttributeSpecs.Format.USER);

  private final GeneratorManagerInternals myGeneratorManager;
  private final StructureManager myStructureManager;
  private final UserManager myUserManager;

  public RunAsUserProvider(GeneratorManagerInternals generatorManager, StructureManager structureManager, UserManager userManager) {
    myGeneratorManager = generatorManager;
    myStructureManager = structureManager;
    myUserManager = userManager;
    registerLoader(new GeneratorRunAsUserLoader());
  }

  private class GeneratorRunAsUserLoader extends ItemTypeAttributeLoader<ApplicationUser> {
    public GeneratorRunAsUserLoader() {
      super(RUN_AS_USER_SPEC, "com.almworks.jira.structure:type-generator");
    }

    @Override
    @Nullable
    public Set<AttributeContextDependency> getContextDependencies() {
      return Collections.singleton(AttributeContextDependency.TRAIL);
    }

    @Override
    public AttributeValue<ApplicationUser> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
      // Only long ids that IdPartitioning treats as persistent are resolved; any other generator
      // id gives undefined.
      if (itemId.isLongId() && IdPartitioning.isPersistentId(itemId.getLongId())) {
        try {
          // A generator with no owning structure gives undefined.
          Long strId = myGeneratorManager.resolveGenerator(itemId.getLongId()).getOwningStructure();
          if (strId != null) {
            String userKey = myStructureManager.getStructure(strId, PermissionLevel.VIEW).getOwnerUserKey();
            ApplicationUser user = myUserManager.getUserByKey(userKey);
            // A key that maps to a user, or a null key, is accepted; a non-null key with no
            // matching user gives undefined and adds no trail. With a null key the result is a
            // defined value without a user, tracked only through the structure.
            if (user != null || userKey == null) {
              context.addTrail(CoreIdentities.structure(strId));
              if (user != null) {
                context.addTrail(CoreIdentities.user(user));
              }
              return AttributeValue.ofNullable(user);
            }
          }
        } catch (StructureException ignore) {
        }
      }
      return AttributeValue.undefined();
    }
  }
}
