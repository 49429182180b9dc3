/*
 * Provides the text attribute "itemProperty", which reads a named property stored per structure
 * and item through StructureItemPropertyManager. createAttributeLoader accepts a spec only when
 * its id matches and its "name" parameter passes the manager's property-name check. The loader
 * then looks the property up by the base structure id, the item and that name, so the attribute
 * depends on which structure is being viewed.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractItemAttributeLoader;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.itemproperty.StructureItemPropertyManager;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NotesProvider implements AttributeLoaderProvider {
  public static final String NOTES_ATTRIBUTE_ID = "itemProperty";
  /**
   * Only this spec's id is used, to recognise matching requests.
   */
  private final AttributeSpec<String> mySpec = new AttributeSpec<>(NOTES_ATTRIBUTE_ID, ValueFormat.TEXT);
  private final StructureItemPropertyManager myItemPropertyManager;
  private static final String NAME = "name";

  public NotesProvider(StructureItemPropertyManager itemPropertyManager) {
    myItemPropertyManager = itemPropertyManager;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec,
      @NotNull AttributeProviderContext context) {
    if (isValidSpec(attributeSpec)) {
      SpecParams params = attributeSpec.getParams();
      String propertyName = params.getString(NAME);
      // isValidSpec has already checked this name with isValidPropertyName before the loader is
      // created.
      assert propertyName != null;
      // The spec is recast to TEXT so the loader gets AttributeSpec<String> whatever format was
      // requested.
      return new ItemPropertyAttributeLoader(attributeSpec.as(ValueFormat.TEXT), propertyName);
    }
    return null;
  }

  private boolean isValidSpec(AttributeSpec<?> attributeSpec) {
    SpecParams params = attributeSpec.getParams();
    String name = params.getString(NAME);
    return attributeSpec.is(mySpec.getId()) && StructureItemPropertyManager.PropertyKey.isValidPropertyName(name);
  }

  private class ItemPropertyAttributeLoader extends AbstractItemAttributeLoader<String> {
    private final String myPropertyName;

    ItemPropertyAttributeLoader(AttributeSpec<String> attributeSpec, @NotNull String propertyName) {
      super(attributeSpec);
      myPropertyName = propertyName;
    }

    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      // The value is looked up per structure, so the loader declares a dependency on the structure
      // context.
      return EnumSet.of(AttributeContextDependency.STRUCTURE);
    }

    /**
     * Properties are stored by item identity, so items of every type are accepted.
     */
    public boolean isItemTypeSupported(@NotNull String itemType) {
      return true;
    }

    @Nullable
    public AttributeValue<String> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
      long structureId = context.getBaseStructureId();
      // A base structure id of 0 leaves no structure to key the property on, so the row gets an
      // error value.
      if (structureId == 0) {
        return AttributeValue.error();
      }
      String propertyValue = myItemPropertyManager.getProperty(
          StructureItemPropertyManager.PropertyKey.create(structureId, itemId, myPropertyName));
      // A property that was never set is reported as undefined, not as an error.
      if (propertyValue != null) {
        return AttributeValue.of(propertyValue);
      } else {
        return AttributeValue.undefined();
      }
    }
  }
}
