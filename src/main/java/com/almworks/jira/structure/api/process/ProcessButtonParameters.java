/*
 * Holds a button's link and localized caption as an immutable value that Jackson builds through
 * the annotated constructor, mapping the url and caption JSON properties onto its two fields.
 */
package com.almworks.jira.structure.api.process;

import com.almworks.jira.structure.api.util.I18nText;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A button shown with a process: a link and its caption.
 */
public class ProcessButtonParameters {
  private final String myUrl;
  private final I18nText myCaption;

  @JsonCreator
  public ProcessButtonParameters(@JsonProperty("url") String url, @JsonProperty("caption") I18nText caption) {
    myUrl = url;
    myCaption = caption;
  }

  public String getUrl() {
    return myUrl;
  }

  public I18nText getCaption() {
    return myCaption;
  }
}
