/*
 * Supplies the displayable-text attribute for many item kinds by registering one composite set of
 * loaders, each tied to its own item type. Most types go through LaI18nLoader, which pulls a name
 * from the item with a function and fills it into a per-type message. Issues and folders use a
 * loader that also covers new items, taking the item from the ITEM attribute or, for the new-item
 * identity, from the row itself. Generators and effectors get a fixed message, and generic items
 * get text from their type's descriptor. The class-based, new-item and generic loaders declare the
 * user locale as a context dependency.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.agile.Sprint;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractSingleRowAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemClassAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.folder.Folder;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemType;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.StructureRows;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.extension.ItemTypeDescriptor;
import com.almworks.jira.structure.extension.item.VersionName;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.structure.commons.tempo.TempoAccount;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.almworks.jira.structure.api.attribute.CoreAttributeSpecs.DISPLAYABLE_TEXT;
import static com.almworks.jira.structure.api.attribute.CoreAttributeSpecs.ITEM;
import static com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency.USER_LOCALE;

public class DisplayableProvider extends SimpleAttributeProvider {
  public DisplayableProvider(ExtensionService extensionService) {
    // Each LaI18nLoader entry ties an item class and item type id to a message-key suffix and the
    // function that extracts the name. The loop marker entry accepts any Object and shows its
    // string form.
    registerCompositeLoader(DISPLAYABLE_TEXT, new IssueDisplayableLoader(), new GeneratorDisplayableLoader(), new EffectorDisplayableLoader(),
      new FolderDisplayableLoader(), new GenericItemDisplayableLoader(extensionService),
      new LaI18nLoader<>(Project.class, "com.almworks.jira.structure:type-project", "project", JiraFunc.PROJECT_NAME),
      new LaI18nLoader<>(ProjectComponent.class, "com.almworks.jira.structure:type-project-component", "component", JiraFunc.PROJECTCONSTANT_NAME),
      new LaI18nLoader<>(Version.class, "com.almworks.jira.structure:type-version", "version", JiraFunc.PROJECTCONSTANT_NAME),
      new LaI18nLoader<>(IssueType.class, "com.almworks.jira.structure:type-issuetype", "issuetype", JiraFunc.ISSUETYPE_NAME),
      new LaI18nLoader<>(Status.class, "com.almworks.jira.structure:type-status", "status", JiraFunc.ISSUECONSTANT_NAME),
      new LaI18nLoader<>(Resolution.class, "com.almworks.jira.structure:type-resolution", "resolution", JiraFunc.ISSUECONSTANT_NAME),
      new LaI18nLoader<>(Priority.class, "com.almworks.jira.structure:type-priority", "priority", JiraFunc.ISSUECONSTANT_NAME),
      new LaI18nLoader<>(ApplicationUser.class, "com.almworks.jira.structure:type-user", "user", JiraFunc.APPLICATION_USER_NAME),
      new LaI18nLoader<>(Group.class, "com.almworks.jira.structure:type-group", "group", JiraFunc.GROUP_NAME),
      new LaI18nLoader<>(Label.class, "com.almworks.jira.structure:type-label", "label", JiraFunc.LABEL_LABEL),
      new LaI18nLoader<>(Option.class, "com.almworks.jira.structure:type-cf-option", "cfoption", JiraFunc.OPTION_NAME),
      new LaI18nLoader<>(Structure.class, "com.almworks.jira.structure:type-structure", "structure", StructureFunc.STRUCTURE_NAME),
      new LaI18nLoader<>(Object.class, "com.almworks.jira.structure:type-loop-marker", "loopmarker", La.stringValue()),
      new LaI18nLoader<>(Sprint.class, "com.almworks.jira.structure:type-sprint", "sprint", StructureFunc.SPRINT_NAME),
      new LaI18nLoader<>(TempoAccount.class, "com.almworks.jira.structure:type-tempo-account", "tempo-account", StructureFunc.TEMPO_ACCOUNT_NAME),
      new LaI18nLoader<>(VersionName.class, "com.almworks.jira.structure:type-version-name", "version-name", StructureFunc.VERSION_NAME)
    );
  }

  private abstract static class AbstractDisplayableLoader<T> extends ItemClassAttributeLoader<T, String> {
    public AbstractDisplayableLoader(Class<T> itemClass, String itemType) {
      super(DISPLAYABLE_TEXT, itemClass, itemType);
    }

    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      return EnumSet.of(USER_LOCALE);
    }
  }

  /**
   * Turns any item of the given class into text by applying myLa and passing the result as the
   * message argument.
   */
  private static class LaI18nLoader<T> extends AbstractDisplayableLoader<T> {
    private final String myI18nKey;
    private final La<? super T, String> myLa;

    public LaI18nLoader(Class<T> itemClass, String itemType, String i18nKey, La<? super T, String> la) {
      super(itemClass, itemType);
      // Concatenates the suffix into the key literally; for example, "project" gives
      // "s.ext.it.+project+.displayable", with the plus signs kept in the key.
      myI18nKey = "s.ext.it.+" + i18nKey + "+.displayable";
      myLa = la;
    }

    @Nullable
    @Override
    protected AttributeValue<String> getValue(@NotNull T item, @NotNull ItemAttributeContext context) {
      // The extracted name is the only argument passed to the message.
      return AttributeValue.of(context.getI18n().getText(myI18nKey, myLa.la(item)));
    }
  }

  /**
   * Handles rows of one item type, including rows for items not yet created. Such rows are
   * identified by the given new-item identity, and their item is carried on the row.
   */
  private abstract static class NewItemSupportingDisplayableLoader<T> extends AbstractSingleRowAttributeLoader<String> {
    @NotNull
    private final Class<T> myItemClass;
    @NotNull
    private final ItemIdentity myNewItemId;

    public NewItemSupportingDisplayableLoader(@NotNull Class<T> itemClass, @NotNull ItemIdentity newItemId) {
      super(DISPLAYABLE_TEXT);
      myItemClass = itemClass;
      myNewItemId = newItemId;
    }

    @Nullable
    @Override
    public AttributeValue<String> loadValue(@NotNull StructureRow row, @NotNull SingleRowAttributeContext context) {
      // Rows of another item type get null, which leaves them to other loaders. Matching rows
      // whose item cannot be found become undefined.
      if (StructureRows.isItemType(row, myNewItemId.getItemType())) {
        final T item = getItem(row, context);
        if (item != null) {
          final String value = getValue(row.getItemId(), item, context);
          return AttributeValue.ofNullable(value);
        }
        return AttributeValue.undefined();
      } else {
        return null;
      }
    }

    @Nullable
    private T getItem(@NotNull StructureRow row, @NotNull SingleRowAttributeContext context) {
      // Prefers the item already loaded as the ITEM attribute, which is why ITEM is declared as a
      // dependency. Only the exact new-item identity falls back to the item stored on the row.
      final Object realItem = context.getDependencyValue(ITEM);
      if (myItemClass.isInstance(realItem)) {
        return myItemClass.cast(realItem);
      } else if (row.getItemId().equals(myNewItemId)) {
        return row.getItem(myItemClass);
      }
      return null;
    }

    @Nullable
    protected abstract String getValue(@NotNull ItemIdentity itemId, @NotNull T item, @NotNull AttributeLoaderContext context);

    @Nullable
    @Override
    public Set<AttributeSpec<?>> getAttributeDependencies() {
      // Makes ITEM available to getDependencyValue in getItem.
      return Collections.singleton(ITEM);
    }

    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      return EnumSet.of(AttributeContextDependency.USER_LOCALE);
    }
  }

  private static class IssueDisplayableLoader extends NewItemSupportingDisplayableLoader<Issue> {
    public IssueDisplayableLoader() {
      super(Issue.class, CoreIdentities.NEW_ISSUE);
    }

    @Nullable
    @Override
    protected String getValue(@NotNull ItemIdentity itemId, @NotNull Issue issue, @NotNull AttributeLoaderContext context) {
      // Cuts the summary to at most 30 characters with an ellipsis; for example, a 40-character
      // summary becomes its first 27 characters plus "...".
      final String summary = StringUtils.abbreviate(issue.getSummary(), 30);
      // An issue without a key, such as one not yet created, uses the new-issue message with only
      // the summary.
      if (issue.getKey() != null) {
        return context.getI18n().getText("s.ext.it.issue.displayable", issue.getKey(), summary);
      } else {
        return context.getI18n().getText("s.ext.it.new-issue.displayable", summary);
      }
    }
  }

  private static class FolderDisplayableLoader extends NewItemSupportingDisplayableLoader<Folder> {
    public FolderDisplayableLoader() {
      super(Folder.class, CoreIdentities.NEW_FOLDER);
    }

    @Nullable
    @Override
    protected String getValue(@NotNull ItemIdentity itemId, @NotNull Folder folder, @NotNull AttributeLoaderContext context) {
      String name = null;
      // For a string-id folder, the stored name is itself looked up as a message key and
      // translated. A long-id folder uses its name as is, and any other identity leaves the name
      // null in the message.
      if (itemId.isStringId()) {
        name = context.getI18n().getText(folder.getName());
      } else if (itemId.isLongId()) {
        name = folder.getName();
      }
      return context.getI18n().getText("s.ext.it.folder.displayable", name);
    }
  }

  /**
   * Every generator row shows the same localized label; the item identity is ignored.
   */
  private static class GeneratorDisplayableLoader extends ItemTypeAttributeLoader<String> {
    public GeneratorDisplayableLoader() {
      super(DISPLAYABLE_TEXT, "com.almworks.jira.structure:type-generator");
    }

    @Nullable
    @Override
    public AttributeValue<String> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
      return AttributeValue.of(context.getI18n().getText("s.ext.it.generator.displayable"));
    }
  }

  /**
   * Every effector row shows the same localized label; the item identity is ignored.
   */
  private static class EffectorDisplayableLoader extends ItemTypeAttributeLoader<String> {
    public EffectorDisplayableLoader() {
      super(DISPLAYABLE_TEXT, "com.almworks.jira.structure:type-effector");
    }

    @Nullable
    @Override
    public AttributeValue<String> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
      return AttributeValue.of(context.getI18n().getText("s.ext.it.effector.displayable"));
    }
  }

  /**
   * Displays items of any type registered as a GenericItemType, using that type's descriptor to
   * turn the item's name into text.
   */
  private static class GenericItemDisplayableLoader extends AbstractSingleRowAttributeLoader<String> {

    private final ExtensionService myExtensionService;

    GenericItemDisplayableLoader(ExtensionService extensionService) {
      super(DISPLAYABLE_TEXT);
      myExtensionService = extensionService;
    }

    @Nullable
    @Override
    public AttributeValue<String> loadValue(@NotNull StructureRow row, @NotNull SingleRowAttributeContext context) {
      String itemType = row.getItemId().getItemType();
      ExtensionService.StructureItemTypes itemTypes = myExtensionService.getStructureItemTypes();
      // Item types that are not generic return null so other loaders can handle them. A generic
      // type without a descriptor, or a row whose item cannot be found, yields undefined.
      if (!(itemTypes.getItemType(itemType) instanceof GenericItemType)) {
        return null;
      }
      ItemTypeDescriptor descriptor = itemTypes.getItemTypeDescriptor(itemType);
      if (descriptor == null) {
        return AttributeValue.undefined();
      }
      GenericItem item = getItem(row, context);
      if (item == null) {
        return AttributeValue.undefined();
      }
      // The descriptor formats the item's name, and ofNullable carries a possibly null result into
      // the value.
      final String displayableText = descriptor.getDisplayableText(item.getName());
      return AttributeValue.ofNullable(displayableText);

    }

    @Nullable
    private GenericItem getItem(@NotNull StructureRow row, @NotNull SingleRowAttributeContext context) {
      // Works like NewItemSupportingDisplayableLoader.getItem: the ITEM value comes first, and the
      // row's own item is used only for the long id Long.MAX_VALUE.
      final Object realItem = context.getDependencyValue(ITEM);
      if (realItem instanceof GenericItem) {
        return (GenericItem) realItem;
      } else if (row.getItemId().isLongId() && (row.getItemId().getLongId() == Long.MAX_VALUE)) {
        return row.getItem(GenericItem.class);
      }
      return null;
    }

    @Nullable
    @Override
    public Set<AttributeSpec<?>> getAttributeDependencies() {
      // Makes ITEM available to getDependencyValue in getItem.
      return Collections.singleton(ITEM);
    }

    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      return EnumSet.of(AttributeContextDependency.USER_LOCALE);
    }
  }

}
