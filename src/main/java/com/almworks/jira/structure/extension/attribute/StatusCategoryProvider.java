/*
 * Resolves the status-category attribute of an issue in one of three shapes, chosen by the
 * requested value format. Number and order formats get the category id, HTML gets an icon plus a
 * labelled lozenge, and any other format gets the category's primary alias as text.
 * createAttributeLoader picks the extractor function. One shared loader then fetches the issue's
 * status and category and applies that function, reporting an error when either of them is
 * missing.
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
import com.almworks.jira.structure.api.attribute.loader.basic.IssueAttributeLoader;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.opensymphony.util.TextUtils;

import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatusCategoryProvider implements AttributeLoaderProvider {

  public static final String ID = "status-category";
  /**
   * There are three %s slots: the color name twice (icon class suffix and lozenge class suffix),
   * then the display name as the lozenge text.
   */
  private static final String HTML_TEMPLATE = "<span class=\"alm alm-status-category jira-issue-status-category-icon jira-issue-status-lozenge-%s\"></span>&nbsp;<span class=\"jira-issue-status-lozenge aui-lozenge jira-issue-status-lozenge-%s\">%s</span>";

  @Override
  @Nullable
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context)
    throws StructureProviderException
  {
    // Any other attribute id returns null, so this provider does not claim it.
    if (!ID.equals(attributeSpec.getId()))
      return null;

    // The order format also uses the numeric category id, so sorting follows category ids rather
    // than names.
    if (attributeSpec.is(ValueFormat.NUMBER) || attributeSpec.is(ValueFormat.ORDER)) {
      return new StatusCategoryLoader<>(attributeSpec.as(ValueFormat.NUMBER), StatusCategory::getId);
    } else {
      if (attributeSpec.is(ValueFormat.HTML)) {
        return new StatusCategoryLoader<>(attributeSpec.as(ValueFormat.HTML), StatusCategoryProvider::statusCategoryHtml);
      } else {
        // This is the fallback for every format not matched above. The spec is converted to text
        // and the primary alias is used.
        Function<StatusCategory, String> nameExtractor = StatusCategory::getPrimaryAlias;
        AttributeSpec<String> format = attributeSpec.as(ValueFormat.TEXT);
        return new StatusCategoryLoader<>(format, nameExtractor);
      }
    }
  }

  /**
   * Both the color name and the alias are HTML-encoded before insertion. Characters such as < or &
   * in an alias are escaped rather than inserted as markup.
   */
  public static String statusCategoryHtml(StatusCategory statusCategory) {
    String id = TextUtils.htmlEncode(statusCategory.getColorName());
    String name = TextUtils.htmlEncode(statusCategory.getPrimaryAlias());
    return String.format(HTML_TEMPLATE, id, id, name);
  }

  /**
   * The class is generic over the value type, so one class serves the number, HTML and text
   * variants. Only the extractor differs between them.
   */
  private static class StatusCategoryLoader<T> extends IssueAttributeLoader<T> {
    private final Function<StatusCategory, T> myExtractor;

    StatusCategoryLoader(AttributeSpec<T> spec, Function<StatusCategory, T> extractor) {
      super(spec);
      myExtractor = extractor;
    }

    @Override
    protected AttributeValue<T> getValue(@NotNull Issue issue, ItemAttributeContext context) {
      Status status = issue.getStatus();
      // A missing status or a missing category gives an error value, not an undefined one.
      if (status == null)
        return AttributeValue.error();
      StatusCategory statusCategory = status.getStatusCategory();
      if (statusCategory == null)
        return AttributeValue.error();
      // ofNullable accepts a null from the extractor, for example a category without an alias,
      // instead of requiring a value.
      return AttributeValue.ofNullable(myExtractor.apply(statusCategory));
    }

    /**
     * The value is derived from the issue alone, and this method reports no context dependencies.
     */
    @Override
    @Nullable
    public Set<AttributeContextDependency> getContextDependencies() {
      return null;
    }
  }
}
