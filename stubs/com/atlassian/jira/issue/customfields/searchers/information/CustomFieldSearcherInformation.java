// Stand-in for the Jira host API: what a custom field searcher searches and indexes.
package com.atlassian.jira.issue.customfields.searchers.information;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CustomFieldSearcherInformation implements SearcherInformation<CustomField> {
  private final String myId;
  private final String myNameKey;
  private final List<FieldIndexer> myRelatedIndexers;
  private final AtomicReference<CustomField> myField;

  public CustomFieldSearcherInformation(String id, String nameKey, List<? extends FieldIndexer> relatedIndexers,
    AtomicReference<CustomField> field)
  {
    myId = id;
    myNameKey = nameKey;
    myRelatedIndexers = new ArrayList<>(relatedIndexers);
    myField = field;
  }

  @Override
  public String getId() {
    return myId;
  }

  @Override
  public String getNameKey() {
    return myNameKey;
  }

  @Override
  public CustomField getField() {
    return myField.get();
  }

  @Override
  public List<FieldIndexer> getRelatedIndexers() {
    return myRelatedIndexers;
  }
}
