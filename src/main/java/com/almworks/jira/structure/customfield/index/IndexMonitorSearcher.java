/*
 * Provides the search side of the index-monitor field and is where the IndexMonitor gets
 * installed. JIRA calls init with the field. init builds the searcher information, which holds a
 * new IndexMonitor wired to the injected listener, along with a renderer, a free-text input
 * transformer and a clause handler. The getters then just return those objects. Until init has
 * run, all four getters return null.
 */
package com.almworks.jira.structure.customfield.index;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.customfields.DefaultCustomFieldValueProvider;
import com.atlassian.jira.issue.customfields.searchers.AbstractInitializationCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.information.CustomFieldSearcherInformation;
import com.atlassian.jira.issue.customfields.searchers.renderer.CustomFieldRenderer;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.customfields.searchers.transformer.FreeTextCustomFieldSearchInputTransformer;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.query.FreeTextClauseQueryFactory;
import com.atlassian.jira.jql.validator.FreeTextFieldValidator;
import com.atlassian.jira.web.FieldVisibilityManager;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public class IndexMonitorSearcher extends AbstractInitializationCustomFieldSearcher  {
  private final FieldVisibilityManager myVisibilityManager;
  private final CustomFieldInputHelper myInputHelper;
  private final JqlOperandResolver myJqlOperandResolver;
  private final IndexMonitor.Listener myReindexListener;
  /**
   * These four are assigned only in init and are replaced on each later call with the field passed
   * then.
   */
  private CustomFieldSearcherClauseHandler myClauseHandler;
  private SearcherInformation<CustomField> myInfo;
  private SearchRenderer mySearchRenderer;
  private SearchInputTransformer myInputTransformer;

  public IndexMonitorSearcher(IndexMonitor.Listener reindexListener, FieldVisibilityManager visibilityManager, CustomFieldInputHelper inputHelper, JqlOperandResolver jql) {
    myVisibilityManager = visibilityManager;
    myInputHelper = inputHelper;
    myJqlOperandResolver = jql;
    myReindexListener = reindexListener;
  }

  @Override
  public CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler() {
    // Null until init has run.
    return myClauseHandler;
  }

  @Override
  public void init(CustomField cf) {
    // The indexer list holds one new IndexMonitor bound to this field and to the listener given at
    // construction. This is how the listener is reached during issue indexing.
    myInfo = new CustomFieldSearcherInformation(cf.getId(), cf.getNameKey(),
      Collections.singletonList(new IndexMonitor(myReindexListener, cf)),
      new AtomicReference<>(cf)
    );
    // Uses the default value provider for rendering, even though the field's type always yields
    // empty values.
    mySearchRenderer = new CustomFieldRenderer(
      cf.getClauseNames(),
      getDescriptor(),
      cf,
      new DefaultCustomFieldValueProvider(),
      myVisibilityManager);
    // Reads the id from myInfo, so myInfo must be built before this line; the id equals
    // cf.getId().
    myInputTransformer = new FreeTextCustomFieldSearchInputTransformer(cf, cf.getClauseNames(), myInfo.getId(), myInputHelper);
    // Free-text validation and queries over text with text operators. The field
    // never stores a value, so searches find nothing by content.
    myClauseHandler = new SimpleCustomFieldSearcherClauseHandler(
      new FreeTextFieldValidator(cf.getId(), myJqlOperandResolver),
      new FreeTextClauseQueryFactory(myJqlOperandResolver, cf.getId()),
      OperatorClasses.TEXT_OPERATORS,
      JiraDataTypes.TEXT
    );
  }

  @Override
  public SearcherInformation<CustomField> getSearchInformation() {
    // Null until init has run.
    return myInfo;
  }

  @Override
  public SearchInputTransformer getSearchInputTransformer() {
    // Null until init has run.
    return myInputTransformer;
  }

  @Override
  public SearchRenderer getSearchRenderer() {
    // Null until init has run.
    return mySearchRenderer;
  }
}
