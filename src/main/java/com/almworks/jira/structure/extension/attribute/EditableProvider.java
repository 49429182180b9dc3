/*
 * Computes the boolean EDITABLE attribute by registering one composite loader built from five
 * loaders: one for issues, three for the folder, generator and effector item types, and one for
 * generic items. The issue loader asks IssueManager whether the current user may edit the issue.
 * The other loaders look up the structure that owns the item, record it in the context trail, and
 * ask StructureManager for a permission check on that structure. A generator or effector whose
 * lookup throws StructureException is logged at debug level and reported as not editable. Every
 * loader declares a USER dependency, and every loader except the issue loader also declares TRAIL.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.IssueAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.effector.instance.EffectorInstanceManager;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.folder.Folder;
import com.almworks.jira.structure.api.folder.FolderManager;
import com.almworks.jira.structure.api.generator.NotConfigurable;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.generator.GeneratorManagerInternals;
import com.almworks.jira.structure.generator.ResolvedGenerator;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.row.IdPartitioning;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides information whether the user can edit an item.
 * Different strategy applied for different types of items:<br/>
 * <ol>
 *     <li> Issues - simply asks IssueManager whether issue is editable </li>
 *     <li> Generators - if generator is configurable and its configuration is allowed in the owning structure </li>
 *     <li> Effectors - if effector configuration is allowed in the owning structure </li>
 *     <li> Folders and generic items - user has at least edit permissions on structure owning the item </li>
 * </ol>
 */
public class EditableProvider extends SimpleAttributeProvider {
  /**
   * Used only by the generator and effector loaders, to report lookup failures at debug level.
   */
  private static final Logger logger = LoggerFactory.getLogger(EditableProvider.class);

  public EditableProvider(IssueManager issueManager, FolderManager folderManager,
                          StructureManager structureManager, GeneratorManagerInternals generatorManager,
                          EffectorInstanceManager effectorInstanceManager, ExtensionService extensionService) {

    // The five loaders share the EDITABLE spec and each one limits itself to one kind of item, so
    // adding a new item type means adding another loader to this list.
    registerCompositeLoader(CoreAttributeSpecs.EDITABLE,
      new IssueAttributeLoader<Boolean>(CoreAttributeSpecs.EDITABLE) {
        @Override
        protected AttributeValue<Boolean> getValue(@NotNull Issue issue, ItemAttributeContext context) {
          // The answer depends on the user in the context, which is why this loader declares the
          // USER dependency below.
          boolean val = issueManager.isEditable(issue, context.getUser());
          return AttributeValue.of(val);
        }

        @Override
        public Set<AttributeContextDependency> getContextDependencies() {
          // Only USER is declared, because an issue's value does not depend on any owning
          // structure.
          return EnumSet.of(AttributeContextDependency.USER);
        }
      },
      new ItemTypeAttributeLoader<Boolean>(CoreAttributeSpecs.EDITABLE, "com.almworks.jira.structure:type-folder") {
        @Override
        public AttributeValue<Boolean> loadValue(@NotNull ItemIdentity itemId,
                                                 @NotNull ItemAttributeContext context) {
          // Only long ids can name a folder; any other identity form falls through to false.
          if (itemId.isLongId()) {
            Folder folder = folderManager.getFolder(itemId.getLongId());
            if (folder != null) {
              Long strId = folder.getOwningStructure();
              // The trail is recorded before the permission check, so the owning structure is tied
              // to the value even when the result is false.
              if (strId != null)
                context.addTrail(CoreIdentities.structure(strId));

              // strId may still be null here (a folder with no owning structure), and it is passed
              // to isAccessible unchanged.
              if (structureManager.isAccessible(strId, PermissionLevel.EDIT)) {
                return AttributeValue.of(true);
              }
            }
          }

          return AttributeValue.of(false);
        }

        @Override
        public Set<AttributeContextDependency> getContextDependencies() {
          return EnumSet.of(AttributeContextDependency.USER, AttributeContextDependency.TRAIL);
        }
      },
      new ItemTypeAttributeLoader<Boolean>(CoreAttributeSpecs.EDITABLE, "com.almworks.jira.structure:type-generator") {
        @NotNull
        @Override
        public AttributeValue<Boolean> loadValue(@NotNull ItemIdentity itemId,
                                                 @NotNull ItemAttributeContext context) {
          // Ids outside the persistent partition are never resolved and always give false.
          if (itemId.isLongId() && IdPartitioning.isPersistentId(itemId.getLongId())) {
            try {
              ResolvedGenerator<?> rg = generatorManager.resolveGenerator(itemId.getLongId());
              // A generator class annotated NotConfigurable is never editable, whatever the user's
              // permissions.
              if (!rg.getGenerator().getClass().isAnnotationPresent(NotConfigurable.class)) {
                Long strId = rg.getOwningStructure();
                if (strId != null)
                  context.addTrail(CoreIdentities.structure(strId));

                // Generators use the dedicated configuration permission rather than plain EDIT
                // access on the structure.
                if (structureManager.isGeneratorConfigurationAllowed(strId, context.getUser())) {
                  return AttributeValue.of(true);
                }
              }
            } catch (StructureException e) {
              // A StructureException from resolving the generator or from the check is logged and
              // turns into false rather than an error.
              logger.debug("Error resolving " + itemId, e);
            }
          }

          return AttributeValue.of(false);
        }

        @Override
        public Set<AttributeContextDependency> getContextDependencies() {
          return EnumSet.of(AttributeContextDependency.USER, AttributeContextDependency.TRAIL);
        }
      },
      new ItemTypeAttributeLoader<Boolean>(CoreAttributeSpecs.EDITABLE, "com.almworks.jira.structure:type-effector") {
        @NotNull
        @Override
        public AttributeValue<Boolean> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
          // Unlike generators, effector ids are not checked for the persistent partition before
          // the lookup.
          if (itemId.isLongId()) {
            try {
              EffectorInstance effector = effectorInstanceManager.getEffectorInstance(itemId.getLongId());
              Long strId = effector.getOwningStructure();
              if (strId != null) {
                context.addTrail(CoreIdentities.structure(strId));
              }

              // Effectors use their own configuration permission; strId may be null when the
              // instance has no owning structure.
              if (structureManager.isEffectorConfigurationAllowed(strId, context.getUser())) {
                return AttributeValue.of(true);
              }
            } catch (StructureException e) {
              logger.debug("Error resolving " + itemId, e);
            }
          }
          return AttributeValue.of(false);
        }

        @Override
        public Set<AttributeContextDependency> getContextDependencies() {
          return EnumSet.of(AttributeContextDependency.USER, AttributeContextDependency.TRAIL);
        }
      },
      new GenericItemAttributeLoader<Boolean>(extensionService, CoreAttributeSpecs.EDITABLE) {
        @NotNull
        @Override
        protected AttributeValue<Boolean> getValue(@NotNull GenericItem item, ItemAttributeContext context) {
          // Generic items need no id check; the result is simply EDIT access on the owning
          // structure, with the trail recorded first.
          Long strId = item.getOwningStructure();
          if (strId != null) {
            context.addTrail(CoreIdentities.structure(strId));
          }

          return AttributeValue.of(structureManager.isAccessible(strId, PermissionLevel.EDIT));
        }

        @Override
        public Set<AttributeContextDependency> getContextDependencies() {
          return EnumSet.of(AttributeContextDependency.USER, AttributeContextDependency.TRAIL);
        }
      }
    );
  }
}
