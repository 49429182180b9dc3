// Stand-in for the Jira host API: a label set on an issue or a labels custom field.
package com.atlassian.jira.issue.label;

public class Label {
  private final String myLabel;

  public Label(String label) {
    myLabel = label;
  }

  public String getLabel() {
    return myLabel;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Label && myLabel.equals(((Label) o).myLabel);
  }

  @Override
  public int hashCode() {
    return myLabel.hashCode();
  }
}
