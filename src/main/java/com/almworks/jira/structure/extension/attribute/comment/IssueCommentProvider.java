/*
 * Produces the "comment" attribute: for each issue, the body of its newest comment that the
 * current user may see, either as raw text or rendered to HTML. Loading runs in two phases. First,
 * preload fetches the latest visible comments for the whole batch of cached issues at once,
 * through OfBizCommentReader, and stores the resulting map in the attribute context. Then getValue
 * looks up each issue by id in that map and formats the comment body.
 */
package com.almworks.jira.structure.extension.attribute.comment;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.IssueAttributeLoader;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueCommentProvider implements AttributeLoaderProvider {
  public static final String COMMENT_ATTRIBUTE_ID = "comment";
  private final RendererManager myRendererManager;
  private final OfBizCommentReader myOfBizCommentReader;
  private final FieldLayoutManager myFieldLayoutManager;


  public IssueCommentProvider(RendererManager rendererManager, FieldLayoutManager fieldLayoutManager, OfBizCommentReader ofBizCommentReader) {
    myRendererManager = rendererManager;
    myFieldLayoutManager = fieldLayoutManager;
    myOfBizCommentReader = ofBizCommentReader;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) {
    if (isValidSpec(attributeSpec)) {
      // HTML specs stay HTML and every other format is coerced to TEXT, so the loader yields a
      // string either way.
      return new IssueCommentAttributeLoader(attributeSpec.is(ValueFormat.HTML) ? attributeSpec.as(ValueFormat.HTML) : attributeSpec.as(ValueFormat.TEXT));
    }
    return null;
  }

  private boolean isValidSpec(AttributeSpec<?> attributeSpec) {
    return attributeSpec.is(COMMENT_ATTRIBUTE_ID);
  }

  private class IssueCommentAttributeLoader extends IssueAttributeLoader<String> {
    /**
     * Context key under which preload stores the issue-id-to-comment map that getValue reads back.
     */
    private final String ISSUES_COMMENT = "issues_comment";

    IssueCommentAttributeLoader(AttributeSpec<String> spec) {
      super(spec);
    }

    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      // Values differ per user because comment visibility is checked against the current user.
      return EnumSet.of(AttributeContextDependency.USER);
    }

    @Override
    public void preload(@NotNull Collection<ItemIdentity> itemIds, @NotNull AttributeContext context) {
      super.preload(itemIds, context);
      // When the context gives no cache access nothing is stored, so getValue returns an error for
      // every item in this batch.
      if (context instanceof LoaderCacheAccessor) {
        LoaderCacheAccessor loaderContext = (LoaderCacheAccessor) context;

        // Ids whose issue is not in the cache are dropped, so those issues get no entry in the
        // map.
        List<Issue> issues = itemIds.stream()
          .map(itemId -> loaderContext.getItemFromCache(itemId, Issue.class))
          .filter(Objects::nonNull)
          .collect(Collectors.toList());

        // The user from the context decides which comments count as visible.
        context.putObject(ISSUES_COMMENT, myOfBizCommentReader.loadLastVisibleComment(issues, context.getUser()));
      }
    }

    @NotNull
    @Override
    protected AttributeValue<String> getValue(@NotNull Issue issue, @NotNull ItemAttributeContext context) {
      @SuppressWarnings("unchecked")
      Map<Long, Optional<Comment>> issuesCommentMap = (Map<Long, Optional<Comment>>) context.getObject(ISSUES_COMMENT);
      // A missing map means preload stored nothing, which is reported as an error rather than as
      // an empty value.
      if (issuesCommentMap != null) {
        // An issue with no entry, or with no visible comment, becomes undefined rather than an
        // error.
        Optional<Comment> commentOp = issuesCommentMap.getOrDefault(issue.getId(), Optional.empty());
        if (commentOp.isPresent()) {
          Comment comment = commentOp.get();
          // Only HTML specs go through the renderer; TEXT returns the stored body unchanged.
          String commentContent = mySpec.is(ValueFormat.HTML) ? renderComment(issue, comment) : comment.getBody();
          return AttributeValue.of(commentContent);
        } else {
          return AttributeValue.undefined();
        }
      }
      return AttributeValue.error();
    }

    private String renderComment(Issue issue, Comment comment) {
      // The renderer type comes from the issue's field layout entry for the comment field, so the
      // same body can render differently for different issues.
      FieldLayout fieldLayout = myFieldLayoutManager.getFieldLayout(issue);
      FieldLayoutItem fieldLayoutItem = fieldLayout.getFieldLayoutItem(COMMENT_ATTRIBUTE_ID);
      IssueRenderContext issueRenderContext = issue != null ? issue.getIssueRenderContext() : new IssueRenderContext(null);
      return myRendererManager.getRenderedContent(fieldLayoutItem.getRendererType(), comment.getBody(), issueRenderContext);
    }
  }
}
